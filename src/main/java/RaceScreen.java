/*
 * Runs one match of a turn-based throwing game in which two teams alternately throw balls (even
 * indices team one, odd indices team two) at a target object stored at index jackIndex, with the
 * camera at cameraIndex, all in fixed-point world units. update() turns elapsed milliseconds into
 * 30 ms ticks and steps a state machine: -1 begins loading, 0 loads sprites, 6 sets up a round, 11
 * plays the intro, 1 and 2 roll the target, 3 to 5 aim, throw and roll, 8 and 9 run the power and
 * direction meters, 7 scores, 10 ends a round, and 12 and 13 show results. paint() only reads the
 * fields that update() and the key handler write. Keys come in through queueKey, wait in a
 * four-slot queue and are handled one per update. start() must be called before update(), and
 * update() loads every sprite before any round state exists.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class RaceScreen
{
    /**
     * Only stores the fonts; resultBox already exists from its field initialiser, but hintBox is
     * created later in beginLoading, so no tutorial call may run before loading starts.
     */
    public RaceScreen(BitmapFont textFont, BitmapFont titleFont, BitmapFont hudFont)
    {
        this.textFont = textFont;
        this.titleFont = titleFont;
        this.hudFont = hudFont;
    }

    /**
     * Prepares the loading phase: resets both form boxes, rebinds the soft keys, seeds the random
     * generator and allocates an empty 45-slot sprite array that loadNextSprite fills one entry
     * per update.
     */
    private void beginLoading()
    {
        subState = 0;
        resultBox.reset(FormList.MODE_SCROLLABLE, 2, 1);
        hintBox = new FormList();
        hintBox.reset(FormList.MODE_SCROLLABLE, 1, 0);
        // Bindings are cleared first so nothing from an earlier screen stays active; the numeric
        // arguments are passed to KeyInput as they stand.
        KeyInput.clearKeys();
        KeyInput.bind(9, 21, KeyInput.loadImage(65538), 2);
        KeyInput.bind(15, 26, null, 0);
        KeyInput.bind(1, 12, null, 0);
        KeyInput.bind(2, 14, null, 0);
        KeyInput.bind(7, 19, null, 2);
        layout(false);
        seedRandom();
        // stepCount is also the length of the sprite array, and loadNextSprite switches to state 6
        // once loadIndex reaches it. paint uses it as the denominator of the loading percentage.
        stepCount = 45;
        loadIndex = 0;
        // Any sprites from an earlier match are released before the array is replaced, so
        // reloading does not hold two full sets at once.
        releaseSprites();
        sprites = new Sprite[45];
    }

    /**
     * Derives the scale between pixels and world units from sprite data, which is why it can only
     * run after every sprite is loaded. It then clears or keeps the scores, resets all per-object
     * state through resetRound, and picks a random intro length.
     */
    private void setupRound()
    {
        short groundData[] = sprites[2].getData();
        int groundOffsetIndex = sprites[2].getDataOffset();
        // The data offset is advanced past one leading entry before the record fields at +1 to +4
        // are read; every sprite-data read in this class follows the same pattern.
        groundOffsetIndex++;
        // The world is 24000 units deep, and screenY draws depth at half scale, so the drawn
        // ground band spans the full depth. Example: a field value of 60 gives worldScale = 24000
        // / 120 = 200 world units per pixel.
        worldScale = 24000 / (groundData[groundOffsetIndex + 0 + 4] * 2);
        // groundOffset is the gap in pixels between the bottom of the screen and the ground band.
        // screenY subtracts it from every y position.
        groundOffset = sprites[2].getHeight() - sprites[2].getOffsetY() - groundData[groundOffsetIndex + 0 + 2] - groundData[groundOffsetIndex + 0 + 4];
        short throwerData[] = sprites[11].getData();
        int throwerOffset = sprites[11].getDataOffset();
        throwerOffset++;
        short throwerHeight = throwerData[throwerOffset + 0 + 4];
        // The launch height is half the pixel gap between the thrower sprite's base and the
        // thrower record's height, converted to world units. Example: worldScale 200 and a gap of
        // 40 px give 200 * 40 * 100 / 200 = 4000.
        throwHeight = worldScale * (sprites[12].getHeight() - sprites[12].getOffsetY() - throwerHeight) * 100 / 200;
        // ballSize is one ball sprite width in world units. Collision reach, aim-line limits and
        // depth clamping are all derived from it.
        ballSize = sprites[4].getWidth() * worldScale;
        // viewWidth is the visible span in world units; for example, 240 px at scale 200 is 48000.
        // The camera position marks the centre of the view.
        viewWidth = screenWidth * worldScale;
        // When keepScores is set, the running totals survive this one setup and the flag is
        // cleared. Otherwise all four totals start again from zero.
        if(keepScores)
        {
            keepScores = false;
        } else
        {
            scoreOne = 0;
            scoreTwo = 0;
            bonusOne = 0;
            bonusTwo = 0;
        }
        // -1 tells paintThrower to choose the current team's standing pose the first time it
        // draws.
        throwerSprite = -1;
        resetRound();
        introFrame = 0;
        // nextRandom(4) gives 0 to 3, so the intro lasts 25, 29, 33 or 37 frames; when the intro
        // ends, this count also decides which team throws first.
        introFrames = 24 + 4 * nextRandom(4) + 1;
        introTimer = 0;
    }

    /**
     * Stores the match settings and chooses the ball count, target score and commentary lines for
     * the level. It leaves state at -1 so the next update begins loading. A first match is always
     * played as a tutorial at the requested level. A practice match that is not a first match is
     * forced to level 0, difficulty 0, six balls and a target score of one.
     */
    public final void start(int level, int playerOneType, int playerTwoType, int difficulty, String playerOneName, String playerTwoName, boolean practice,
            boolean firstMatch)
    {
        if(firstMatch)
            practice = true;
        tutorialMode = practice;
        if(tutorialMode && !firstMatch)
        {
            level = 0;
            difficulty = 0;
        }
        this.playerOneType = playerOneType;
        this.playerTwoType = playerTwoType;
        this.playerOneName = playerOneName;
        this.playerTwoName = playerTwoName;
        // Uses level after any practice override. Example: level 2 at difficulty 1 gives 7 + 1 =
        // 8, the rate used by both meters.
        meterSpeed = meterBaseSpeed[level] + difficulty;
        state = -1;
        if(tutorialMode && !firstMatch)
        {
            jackIndex = 6;
            cameraIndex = 7;
            objectCount = 8;
            targetScore = 1;
        } else
        {
            // Balls take indices 0 to n-1, the target takes n and the camera takes n+1. Example:
            // level 0 has 8 balls, so jackIndex is 8, cameraIndex is 9 and the arrays hold 10
            // objects.
            jackIndex = ballCounts[level];
            cameraIndex = ballCounts[level] + 1;
            objectCount = ballCounts[level] + 2;
            targetScore = winTargets[level];
        }
        subState = 0;
        firstTeamTurn = true;
        this.level = level;
        this.difficulty = difficulty;
        keepScores = false;
        if(tutorialMode)
            tutorialStep = 0;
        commentText = "";
        commentTimer = 0;
        // One row of five text ids per level. rankBalls uses entries 0 and 1 when team two takes
        // the lead, and entries 2 to 4 when team one takes it. Rows are indexed by this.level,
        // which is assigned above, so the practice override to level 0 also picks row 0.
        int commentIds[][] = {
            {
                214, 215, 206, 207, 222
            }, {
                216, 217, 208, 209, 223
            }, {
                218, 219, 210, 211, 224
            }, {
                220, 221, 212, 213, 225
            }
        };
        comments = new String[5];
        for(int i = 0; i < 5; i++)
            comments[i] = KeyInput.getText(commentIds[this.level][i]);

        // Clearing started makes update report subState 3 once, on the first update after loading
        // and setup have finished.
        started = false;
    }

    /**
     * Rebuilds every per-object array for a new round. All balls return to x = 0, which the rest
     * of the class reads as not yet thrown. The target is placed and launched, holes are chosen
     * for the level and difficulty, and the key queue is emptied. drawOrder covers the balls plus
     * the target but not the camera.
     */
    private void resetRound()
    {
        posX = new int[objectCount];
        posY = new int[objectCount];
        posZ = new int[objectCount];
        velX = new int[objectCount];
        velY = new int[objectCount];
        velZ = new int[objectCount];
        rollPhase = new int[objectCount];
        moving = new boolean[objectCount];
        scoring = new boolean[objectCount];
        drawOrder = new int[jackIndex + 1];
        ranking = new int[jackIndex][2];
        for(int i = 0; i < jackIndex; i++)
        {
            ranking[i][0] = i;
            // 124000 is a placeholder distance until rankBalls measures real ones; each row holds
            // a ball index and its squared distance.
            ranking[i][1] = 124000;
        }

        for(int i = 0; i < objectCount; i++)
        {
            posX[i] = 0;
            posY[i] = 0;
            posZ[i] = 0;
            velX[i] = 0;
            velY[i] = 0;
            velZ[i] = 0;
            rollPhase[i] = 0;
            moving[i] = false;
            scoring[i] = false;
        }

        for(int i = 0; i <= jackIndex; i++)
            drawOrder[i] = i;

        // Every ball is at x = 0 here, so pickNextBall only looks at firstTeamTurn and picks ball
        // 0 or ball 1.
        pickNextBall();
        timeRemainder = 0;
        dustX = 0;
        sparkX = 0;
        clickX = 0;
        aimX = 0;
        // 12000 is the centre of the 0 to 24000 depth range, so the aim line starts in the middle
        // of the lane.
        aimY = 12000;
        aimAction = 0;
        // placeJack needs throwHeight from setupRound and the level's table entries, so it has to
        // run after both are set.
        placeJack();
        lastCollision = new int[] {
            -1, -1
        };
        pointsValue = new int[5];
        pointsX = new int[5];
        pointsY = new int[5];
        pointsTimer = new int[5];
        for(int i = 0; i < 5; i++)
        {
            pointsTimer[i] = 0;
            pointsValue[i] = 0;
            pointsX[i] = 0;
            pointsY[i] = 0;
        }

        // Difficulty 0 has no holes, difficulty 1 has two and difficulty 2 has three. The tables
        // below are indexed by level * 3 + difficulty, so level must be 0 to 3 and difficulty 0 to
        // 2.
        holeCount = difficulty == 0 ? 0 : difficulty + 1;
        int holeXPct[][] = {
            {
                0, 0, 0
            }, {
                45, 62, 0
            }, {
                50, 60, 70
            }, {
                0, 0, 0
            }, {
                45, 63, 0
            }, {
                42, 60, 75
            }, {
                0, 0, 0
            }, {
                56, 90, 0
            }, {
                55, 65, 75
            }, {
                0, 0, 0
            }, {
                53, 69, 0
            }, {
                42, 59, 76
            }
        };
        int holeYPct[][] = {
            {
                0, 0, 0
            }, {
                13, 55, 0
            }, {
                16, 33, 14
            }, {
                0, 0, 0
            }, {
                68, 89, 0
            }, {
                42, 89, 55
            }, {
                0, 0, 0
            }, {
                52, 48, 0
            }, {
                10, 54, 88
            }, {
                0, 0, 0
            }, {
                48, 52, 0
            }, {
                11, 67, 49
            }
        };
        holeX = new int[holeCount];
        holeY = new int[holeCount];
        for(int i = 0; i < holeCount; i++)
        {
            // Percent of a 100000-unit course. Example: 45 becomes 45000.
            holeX[i] = holeXPct[level * 3 + difficulty][i] * 100000 / 100;
            // Maps the percent onto 10% to 90% of the depth so holes never touch the side edges.
            // Example: 55 gives 10 + 44 = 54, and 54 * 24000 / 100 = 12960.
            holeY[i] = (10 + 4 * holeYPct[level * 3 + difficulty][i] / 5) * 24000 / 100;
        }

        short holeData[] = sprites[23].getData();
        int holeOffset = sprites[23].getDataOffset();
        holeOffset++;
        // The hole's box height is doubled because screenY draws depth at half scale, so one pixel
        // of height covers 2 * worldScale world units.
        holeWidth = holeData[holeOffset + 0 + 3] * worldScale;
        holeHeight = holeData[holeOffset + 0 + 4] * worldScale * 2;
        // sinkTimer holds 0 for a ball that is not over a hole; any positive value counts up the
        // time the ball has been over one.
        sinkTimer = new int[objectCount];
        sunkCount = 0;
        keyQueue = new int[4];
        keyTypeQueue = new int[4];
        // -98765 marks an empty queue slot; queueKey fills the first such slot and processKeyQueue
        // takes from the front.
        for(int i = 0; i < 4; i++)
            keyQueue[i] = -98765;

    }

    /**
     * Releases each loaded sprite and drops the array. Afterwards paint draws only the cleared
     * background until loading runs again.
     */
    public final void releaseSprites()
    {
        if(sprites != null)
        {
            for(int i = 0; i < 45; i++)
                if(sprites[i] != null)
                    sprites[i].release();

            sprites = null;
        }
    }

    /**
     * Reads the current screen size and sizes the form boxes to it. With rebuild set, it refills
     * the boxes' content (the current tutorial hint, then the end screen or the results) instead
     * of only laying them out again.
     */
    private void layout(boolean rebuild)
    {
        screenWidth = KeyInput.screenWidth();
        screenHeight = KeyInput.screenHeight();
        if(rebuild)
        {
            if(tutorialMode && tutorialStep != 0)
            {
                hintBox.reset(FormList.MODE_SCROLLABLE, 1, 0);
                showTutorial(tutorialStep);
            }
            if(state == 13)
            {
                resultBox.reset(FormList.MODE_SCROLLABLE, 2, 1);
                showEndScreen();
                return;
            }
            resultBox.reset(FormList.MODE_SCROLLABLE, 2, 1);
            showResults();
            return;
        }
        if(tutorialMode && tutorialStep != 0)
            hintBox.layout((3 * screenWidth) / 4, (3 * screenHeight) / 4);
        if(state == 13)
        {
            resultBox.layout((3 * screenWidth) / 4, (3 * screenHeight) / 4);
            return;
        }
        resultBox.layout(screenWidth, screenHeight);
    }

    // Sorts the draw order so that balls further back are drawn first.
    private void sortDrawOrder()
    {
        // The swap test orders by descending depth. Because i + 1 reaches jackIndex, the target is
        // sorted along with the balls.
        boolean swapped = true;
        while(swapped) 
        {
            swapped = false;
            for(int i = 0; i <= jackIndex - 1; i++)
                if(posY[drawOrder[i]] < posY[drawOrder[i + 1]])
                {
                    int tmp = drawOrder[i];
                    drawOrder[i] = drawOrder[i + 1];
                    drawOrder[i + 1] = tmp;
                    swapped = true;
                }

        }
    }

    // Ranks the balls by their distance to the jack and marks the leading team's scoring balls.
    private void rankBalls()
    {
        // side records which team led before this ranking: 1 for team one, 2 for team two. It is
        // only set against a computer team two (type 2), after the first two balls, and is used to
        // detect a change of lead for the commentary.
        int side = -1;
        if(currentBall > 1 && playerTwoType == 2)
            if(ranking[0][0] % 2 == 0)
                side = 1;
            else
                side = 2;
        for(int i = 0; i < jackIndex; i++)
        {
            // Distances are measured in units of 200 before squaring so the squares stay within
            // int range. Example: dx 4000 and dy 2000 give 20 and 10, so the value is 500. The cap
            // of 1500000 keeps distant balls below the 1600000 limit used for scoring.
            int dx = Math.abs(posX[ranking[i][0]] - posX[jackIndex]) / 200;
            int dy = Math.abs(posY[ranking[i][0]] - posY[jackIndex]) / 200;
            ranking[i][1] = Math.min(dx * dx + dy * dy, 1500000);
            // On level 2, a sunk ball or a ball with x <= 0 gets 2000000, above the cap, so it
            // sorts last and never passes the scoring limit.
            if(level == 2 && (sinkTimer[ranking[i][0]] > 0 || posX[ranking[i][0]] <= 0))
                ranking[i][1] = 2000000;
        }

        boolean swapped = true;
        while(swapped) 
        {
            swapped = false;
            for(int i = 0; i < jackIndex - 1; i++)
                if(ranking[i][1] > ranking[i + 1][1])
                {
                    int ball = ranking[i][0];
                    int distance = ranking[i][1];
                    ranking[i][0] = ranking[i + 1][0];
                    ranking[i][1] = ranking[i + 1][1];
                    ranking[i + 1][0] = ball;
                    ranking[i + 1][1] = distance;
                    swapped = true;
                }

        }

        for(int i = 0; i <= jackIndex; i++)
            scoring[i] = false;

        // Marks the leading team's balls, closest first, until the first opposing or unthrown
        // ball; setting i to jackIndex ends the loop there. Only this unbroken run scores.
        for(int i = 0; i < jackIndex; i++)
            if(posX[ranking[i][0]] != 0 && ranking[i][0] % 2 == ranking[0][0] % 2)
                scoring[ranking[i][0]] = true;
            else
                i = jackIndex;

        // Starts a comment only when the lead has changed and no comment is showing. If team one
        // took the lead from team two, it shows entry 2 or 3 on team one's turn and entry 4
        // otherwise. If team two took the lead from team one, it shows entry 0 or 1. Setting
        // commentTimer to 1 starts the 2.5 s display count in update.
        if(side > 0 && commentTimer == 0)
        {
            if(ranking[0][0] % 2 == 0 && side == 2)
            {
                commentTimer = 1;
                if(currentBall % 2 == 0)
                {
                    commentText = comments[2 + nextRandom(2)];
                    return;
                }
                commentText = comments[4];
                return;
            }
            if(ranking[0][0] % 2 == 1 && side == 1)
            {
                commentTimer = 1;
                commentText = comments[nextRandom(2)];
            }
        }
    }

    /**
     * Advances the match by the elapsed milliseconds and returns subState to the caller. subState
     * 3 is returned once and cleared on the next call. subState 4 makes this call restart from
     * round setup (state 6) with fresh scores.
     */
    public final int update(int elapsed)
    {
        if(resumePending)
        {
            updateCommands();
            resumePending = false;
        }
        if(subState == 3)
            subState = 0;
        else
        if(subState == 4)
        {
            if((GameScene.mode == 2 || GameScene.mode == 1) && tutorialMode)
                tutorialMode = false;
            GameScene.lastLayer = -1;
            started = false;
            state = 6;
            subState = 0;
        }
        // Leftover milliseconds carry over to the next call. Example: 70 ms plus a remainder of 10
        // gives 2 ticks with 20 left over. Timers below still use the full time value, while
        // physics and camera steps use ticks.
        int time = elapsed + timeRemainder;
        ticks = time / 30;
        timeRemainder = time % 30;
        // With less than one whole tick nothing advances, and no queued key is handled either.
        if(ticks < 1)
            return subState;
        // At most five physics steps per call, so a long pause cannot push balls through each
        // other in one burst.
        ticks = Math.min(5, ticks);
        // Handles at most one queued key per call that has at least one tick.
        processKeyQueue();
        blinkTimer = (blinkTimer + time) % 10000;
        ambientTimer = (ambientTimer + time) % 600000;
        // Cleared every update; only moveCamera sets it again, so states that never move the
        // camera draw without vertical lift.
        cameraLift = 0;
        if(sprites != null && sprites[26] != null && !sprites[26].isDone())
            sprites[26].setTime(time);
        if(sprites != null && sprites[28] != null && !sprites[28].isDone())
            sprites[28].setTime(time);
        if(sprites != null && sprites[21] != null && !sprites[21].isDone())
            sprites[21].setTime(time);
        // commentTimer counts up from 1 and returns to 0 after 2.5 s, or immediately when the
        // round-end state is reached.
        if(commentTimer > 0)
        {
            commentTimer += time;
            if(commentTimer > 2500 || state == 10)
                commentTimer = 0;
        }
        // While a tutorial hint is showing, the whole state machine is paused. The check fires
        // only on the update where tutorialTimer crosses 1000 ms, so the commands are rebuilt once
        // to add the dismiss command. Example: 980 plus 30 gives 1010, which triggers it.
        if(tutorialMode && tutorialStep != 0)
        {
            hintBox.tick(time);
            tutorialTimer += time;
            if(tutorialTimer - time <= 1000 && tutorialTimer >= 1000)
                updateCommands();
        } else
        if(state == -1)
        {
            state = 0;
            beginLoading();
        } else
        if(state == 0)
        {
            // Loads one sprite per update, so the loading bar in paint advances step by step.
            loadNextSprite();
        } else
        if(state == 6)
        {
            setupRound();
            // The intro state runs next; the tutorial hint opened here pauses it until dismissed.
            state = 11;
            updateCommands();
            if(tutorialMode)
                showTutorial(4);
        } else
        if(state == 11)
        {
            // The intro clock runs at double speed. Frame n needs 50 + 5n ms of it, so the
            // animation slows as it goes: frame 0 needs 50 and frame 10 needs 100.
            introTimer += 2 * time;
            if(introFrame < introFrames)
            {
                int frameTime = 50 + introFrame * 5;
                while(introTimer > frameTime && introFrame < introFrames) 
                {
                    introFrame++;
                    introTimer -= frameTime;
                }
            } else
            if(introFrames <= introFrame && introTimer >= 2000)
            {
                state = 1;
                // Uses the random intro length from setupRound. 25/4 = 6 and 33/4 = 8 are even, so
                // team one starts; 29/4 = 7 and 37/4 = 9 are odd, so team two starts.
                firstTeamTurn = introFrames / 4 % 2 == 0;
                pickNextBall();
            }
        } else
        if(state == 1)
        {
            // The camera glides towards x = 100000 until the left edge of the view has passed the
            // target's start point; only then does the target begin to roll.
            moveCamera(100000, false, screenHeight);
            if(posX[cameraIndex] - viewWidth / 2 > posX[jackIndex])
            {
                state = 2;
                if(tutorialMode)
                    showTutorial(1);
            }
        } else
        if(state == 2)
        {
            // The target moves without collisions because no ball is on the course yet.
            for(int i = 0; i < ticks; i++)
                moveBall(jackIndex, false);

            // The camera follows a sixth of a view ahead of the target and never moves back,
            // because of the max.
            moveCamera(Math.max(posX[jackIndex] + viewWidth / 6, posX[cameraIndex]), true, screenY(posY[jackIndex], 0));
            if(!moving[jackIndex])
            {
                // Human teams aim (state 3) and computer teams (type 2) throw straight away (state
                // 4). aimX = 0 tells updateAiming to centre on the target first.
                if(firstTeamTurn && playerOneType != 2 || !firstTeamTurn && playerTwoType != 2)
                {
                    state = 3;
                    if(tutorialMode)
                        showTutorial(3);
                    aimX = 0;
                } else
                {
                    state = 4;
                    if(tutorialMode)
                        showTutorial(2);
                }
                phaseTimer = 0;
            }
        } else
        if(state == 4)
        {
            // x = 0 means the computer's ball has not been launched, so throwBall runs exactly
            // once per computer turn.
            if(posX[currentBall] == 0)
                throwBall();
            moveCamera(posX[currentBall] + viewWidth / 2, false, screenY(posY[currentBall], 0));
            phaseTimer += time;
            // Exact equality works because moveCamera sets its speed to the remaining distance on
            // the last approach step.
            if(posX[cameraIndex] == posX[currentBall] + viewWidth / 2)
                state = 5;
        } else
        if(state == 3)
        {
            updateAiming(time);
        } else
        if(state != 8 && state != 9)
        {
            if(state == 5)
                updateRolling(time);
            else
            if(state == 7)
                updateScoring(time);
            else
            if(state == 10)
            {
                moveCamera(posX[jackIndex], false, screenHeight);
                for(int i = 0; i < 5; i++)
                    if(pointsValue[i] > 0)
                        pointsTimer[i] += time;

            } else
            if(state == 12 || state == 13)
                resultBox.tick(time);
        } else
        {
            updateMeter(time);
        }
        // The first update after loading and round setup have finished reports subState 3 to the
        // caller.
        if(!started && state != -1 && state != 0 && state != 6)
        {
            started = true;
            subState = 3;
        }
        return subState;
    }

    /**
     * Runs one update of a human team's aiming. aimAction, set by handleKey, selects panning left
     * or right (3 and 4), moving the aim line in depth (1 and 2), or the return to the thrower
     * (5), which then opens the power meter. aimX = 0 on entry recentres the view on the target.
     */
    private void updateAiming(int time)
    {
        updateThrowerPose();
        if(aimX == 0)
        {
            // aimX is the left edge of a view centred on the target, because the camera aims at
            // aimX + viewWidth / 2.
            aimX = posX[jackIndex] - viewWidth / 2;
            aimAction = 0;
            return;
        }
        // When no key is held and the camera has reached or passed the aim centre in its direction
        // of travel, its speed is dropped so it stops instead of overshooting.
        if(aimAction == 0 && (posX[cameraIndex] <= aimX + viewWidth / 2 && velX[cameraIndex] <= 0 || posX[cameraIndex] >= aimX + viewWidth / 2 && velX[cameraIndex] >= 0))
            velX[cameraIndex] = 0;
        if(aimAction == 3)
        {
            // 100000 world units per second; a 30 ms update pans 3000 units. The pan is then
            // limited to x between 5000 and 200000.
            moveCamera(posX[cameraIndex] - time * 100000 / 1000, true, screenHeight);
            posX[cameraIndex] = Math.max(posX[cameraIndex], 5000);
        } else
        if(aimAction == 4)
        {
            moveCamera(posX[cameraIndex] + time * 100000 / 1000, true, screenHeight);
            posX[cameraIndex] = Math.min(posX[cameraIndex], 200000);
        } else
        if(aimAction == 1)
        {
            // The aim line moves a tenth of a ball per tick, counting at most two ticks. Example:
            // ballSize 3000 gives 600 per update. It stops half a ball from either side of the
            // lane.
            aimY += Math.min(2, ticks) * ballSize / 10;
            aimY = Math.min(aimY, 24000 - ballSize / 2);
        } else
        if(aimAction == 2)
        {
            aimY -= Math.min(2, ticks) * ballSize / 10;
            aimY = Math.max(aimY, ballSize / 2);
        } else
        if(aimAction == 5)
        {
            // Extra ticks speed up the flight back to the thrower. Example: 3 ticks become 3 + 1 +
            // 1 = 5 camera steps.
            ticks += 1 + ticks / 3;
            int throwerView = -viewWidth / 4;
            moveCamera(throwerView, false, screenHeight);
            // A quarter view behind the throw line places the thrower in view; the max stops the
            // camera from passing that point.
            posX[cameraIndex] = Math.max(throwerView, posX[cameraIndex]);
            if(posX[cameraIndex] == throwerView)
            {
                // Sprites 11 to 13 hold team one's thrower poses and 14 to 16 hold team two's, in
                // the order loadNextSprite fills them.
                throwerSprite = 11 + (currentBall % 2) * 3;
                updateThrowerPose();
                state = 8;
                if(tutorialMode && currentBall == 0)
                    showTutorial(5);
                meterValue = 0;
                charging = false;
                // -1 means no power has been locked yet; the meter starts from zero.
                powerLocked = -1;
            }
        }
        // In the idle and depth modes the camera keeps easing back to the aimed centre.
        if(aimAction == 0 || aimAction == 2 || aimAction == 1)
            moveCamera(aimX + viewWidth / 2, false, screenHeight);
    }

    /**
     * Runs one update of the rolling phase. It plays out the follow-through, moves every ball and
     * the target with collisions, follows the thrown ball with the camera, and switches to scoring
     * (state 7) once everything has stopped on the ground.
     */
    private void updateRolling(int time)
    {
        // After a throw the meter sits at -10000 and climbs at 30 per ms back to 0, about 333 ms.
        // updateThrowerPose uses that span for the follow-through pose.
        if(meterValue < 0)
            meterValue += 30 * time;
        if(meterValue > 0)
            meterValue = 0;
        updateThrowerPose();
        sprites[27].setTime(time);
        int extraSteps = 0;
        // While any object is above half the launch height, every update runs extra physics steps,
        // so high flights pass faster.
        for(int i = 0; i <= jackIndex; i++)
            if(posZ[i] > throwHeight / 2)
                extraSteps = 1 + ticks / 3;

        for(int step = 0; step < ticks + extraSteps; step++)
        {
            for(int i = 0; i <= jackIndex; i++)
                moveBall(i, true);

        }

        moveCamera(Math.max(posX[currentBall] + viewWidth / 6, posX[cameraIndex]), true, screenY(posY[currentBall], posZ[currentBall]));
        sortDrawOrder();
        // The phase ends only when every velocity is zero and every object is on the ground.
        boolean stopped = true;
        for(int i = 0; i <= jackIndex; i++)
            if(velX[i] != 0 || velY[i] != 0 || velZ[i] != 0 || posZ[i] > 0)
                stopped = false;

        if(stopped)
        {
            state = 7;
            phaseTimer = 0;
            // Resetting blinkTimer starts the 2000 ms display that updateScoring waits out before
            // moving on.
            blinkTimer = 0;
            return;
        }
        phaseTimer += time;
    }

    /**
     * Re-ranks the balls on every update so the scoring markers stay current. After 2 s it either
     * ends the round, awarding points to the team holding the closest balls, or passes the turn to
     * the team that pickNextBall chooses.
     */
    private void updateScoring(int time)
    {
        phaseTimer += time;
        rankBalls();
        if(blinkTimer > 2000)
        {
            blinkTimer = 0;
            phaseTimer = 0;
            // pickNextBall returns jackIndex once no ball is left to throw, which ends the round.
            pickNextBall();
            if(currentBall == jackIndex)
            {
                if(tutorialMode)
                    showTutorial(8);
                // The round is over, but currentBall is moved back to a real ball index so the
                // turn-parity checks in the painters keep working.
                currentBall = jackIndex - 1;
                if(ranking[0][0] % 2 == 0)
                {
                    int count = 0;
                    int points = 0;
                    // Counts the leading team's unbroken run of thrown balls within the scoring
                    // limit. Each ball earns max(10000 - 3d, 1000) / 10 points: d = 500 gives 850,
                    // and any d of 3000 or more gives the minimum of 100.
                    for(; ranking[count][0] % 2 == 0 && posX[ranking[count][0]] > 0 && ranking[count][1] < 1600000; count++)
                    {
                        points += Math.max(10000 - ranking[count][1] * 3, 1000) / 10;
                        // Staggers the floating score digits: the ball at position count starts
                        // 1000 ms lower on the 5000 to 9000 ms display window in paintHud.
                        pointsTimer[count] = 5000 - (count * 10000) / 10;
                        pointsValue[count] = Math.max(10000 - ranking[count][1] * 3, 1000) / 10;
                        pointsX[count] = posX[ranking[count][0]];
                        pointsY[count] = screenY(posY[ranking[count][0]], 0);
                    }

                    // The round score counts the balls; the points feed the bonus. The team that
                    // scored throws first in the next round.
                    scoreOne += count;
                    bonusOne += points;
                    firstTeamTurn = true;
                } else
                if(ranking[0][0] % 2 == 1)
                {
                    int count = 0;
                    int points = 0;
                    for(; ranking[count][0] % 2 == 1 && posX[ranking[count][0]] > 0 && ranking[count][1] < 1600000; count++)
                    {
                        points += Math.max(10000 - ranking[count][1] * 3, 1000) / 10;
                        // Against a computer team two, its points are still counted but no
                        // floating digits are shown.
                        if(playerTwoType != 2)
                        {
                            pointsTimer[count] = 5000 - (count * 10000) / 10;
                            pointsValue[count] = Math.max(10000 - ranking[count][1] * 3, 1000) / 10;
                            pointsX[count] = posX[ranking[count][0]];
                            pointsY[count] = screenY(posY[ranking[count][0]], 0);
                        }
                    }

                    scoreTwo += count;
                    bonusTwo += points;
                    firstTeamTurn = false;
                }
                state = 10;
                updateCommands();
            } else
            if(currentBall % 2 == 0 && playerOneType == 2 || currentBall % 2 == 1 && playerTwoType == 2)
            {
                state = 4;
                if(tutorialMode && currentBall == 1)
                    showTutorial(2);
            } else
            {
                state = 3;
                aimX = 0;
                if(playerTwoType != 2)
                    aimY = 12000;
                throwType = 1;
                if(tutorialMode && currentBall == 0)
                    showTutorial(3);
            }
            // Tutorial step 7 is shown when ball 2 or 3 comes up while the opposing first ball is
            // not on the course, that is, its x is at or below 0.
            if(tutorialMode && (currentBall == 2 && posX[3] <= 0 || currentBall == 3 && posX[2] <= 0))
                showTutorial(7);
        }
    }

    /**
     * Chooses the next ball to throw. x = 0 means not yet thrown; sunk balls, parked at -1, count
     * as thrown. Once both opening balls are out, the team not holding the closest ball throws its
     * next unthrown ball. If that team has none left, the leading team throws. When no ball
     * remains, currentBall becomes jackIndex. Example with jackIndex 6: team one leads and balls
     * 0, 1 and 3 are out, so ball 5 is next; if 5 is out too, ball 2 is next.
     */
    private void pickNextBall()
    {
        if(posX[0] != 0 && posX[1] != 0)
        {
            if(ranking[0][0] % 2 == 0)
            {
                boolean found = false;
                for(int i = 3; i <= jackIndex; i += 2)
                    if(posX[i] == 0 && !found)
                    {
                        currentBall = i;
                        found = true;
                    }

                if(!found)
                {
                    for(int i = 2; i <= jackIndex; i += 2)
                        if(posX[i] == 0 && !found)
                        {
                            currentBall = i;
                            found = true;
                        }

                }
                if(!found)
                {
                    currentBall = jackIndex;
                    return;
                }
            } else
            if(ranking[0][0] % 2 == 1)
            {
                boolean found = false;
                for(int i = 2; i <= jackIndex; i += 2)
                    if(posX[i] == 0 && !found)
                    {
                        currentBall = i;
                        found = true;
                    }

                if(!found)
                {
                    for(int i = 3; i <= jackIndex; i += 2)
                        if(posX[i] == 0 && !found)
                        {
                            currentBall = i;
                            found = true;
                        }

                }
                if(!found)
                    currentBall = jackIndex;
            }
            return;
        }
        // Before both opening balls are out, firstTeamTurn picks which opens; the other team's
        // first ball always follows.
        if(firstTeamTurn && posX[0] == 0)
        {
            currentBall = 0;
            return;
        }
        if(!firstTeamTurn && posX[1] == 0)
        {
            currentBall = 1;
            return;
        }
        if(firstTeamTurn && posX[0] != 0)
        {
            currentBall = 1;
            return;
        }
        currentBall = 0;
    }

    /**
     * Advances the two throw meters. In state 8 the power meter fills only while charging;
     * reaching 10000 locks full power and opens the direction meter. In state 9 the direction
     * value sweeps 0 to 20000 and wraps, read as a triangle that rises to 10000 and falls back.
     * Once direction is locked, the same value counts up from -10000 to 10000 as the wind-up, and
     * then the ball is thrown.
     */
    private void updateMeter(int time)
    {
        if(state == 8)
        {
            // Example: meterSpeed 8 and a 30 ms update add 120, so a full charge takes about 84
            // updates, roughly 2.5 s.
            int step = meterSpeed * time / 2;
            if(!charging)
                return;
            if(charging)
            {
                meterValue += step;
                if(powerLocked > 0)
                    meterValue += time * 10;
                updateThrowerPose();
                if(meterValue >= 10000 && powerLocked <= 0)
                {
                    meterValue = 10000;
                    powerLocked = meterValue;
                    state = 9;
                    meterBoost = 0;
                    if(tutorialMode && currentBall == 0)
                        showTutorial(6);
                    meterValue = 0;
                    return;
                }
            }
        } else
        if(state == 9)
        {
            // meterBoost grows by one, up to 10, each time the sweep crosses 10000 or wraps at
            // 20000, so the needle speeds up the longer the player waits.
            int step = (meterSpeed + meterBoost) * time;
            if(directionLocked > 0)
            {
                // After the lock, the value climbs at 30 per ms from -10000; reaching 10000 takes
                // about 667 ms of wind-up animation.
                meterValue += time * 30;
            } else
            {
                if(meterValue < 10000 && meterValue + step >= 10000)
                    meterBoost = Math.min(10, meterBoost + 1);
                meterValue += step;
                if(meterValue >= 20000)
                    meterBoost = Math.min(10, meterBoost + 1);
                meterValue %= 20000;
            }
            updateThrowerPose();
            if(meterValue >= 10000 && directionLocked > 0)
            {
                // -10000 starts the follow-through countdown in updateRolling. Both locks are
                // reset after throwBall has read them.
                meterValue = -10000;
                throwBall();
                powerLocked = -1;
                directionLocked = -1;
                state = 5;
            }
        }
    }

    /**
     * Returns a new array each call: team one score, team two score, team one bonus, team two
     * bonus.
     */
    public final int[] getScores()
    {
        return new int[] {
            scoreOne, scoreTwo, bonusOne, bonusTwo
        };
    }

    /**
     * Draws the current state over a black fill. Nothing but the fill is drawn while sprites are
     * missing or during setup states -1 and 6. A tutorial hint is drawn on top once it has been up
     * for more than 1000 ms.
     */
    public final void paint(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setFont(font);
        if(sprites == null)
            return;
        if(state == 0)
        {
            ((DCJack)DCJack.getInstance()).drawLoading(graphics, null, (loadIndex * 100) / stepCount);
        } else
        if(state == 13)
        {
            paintBackground(graphics);
            // Step 9 is the closing tutorial hint, which replaces the results box while it is up.
            if(!tutorialMode || tutorialStep != 9)
                resultBox.paint(graphics, screenWidth / 8, screenHeight / 8);
        } else
        if(state == 12)
        {
            paintBackground(graphics);
            if(!tutorialMode || tutorialStep != 9)
                resultBox.paint(graphics, 0, 0);
        } else
        if(state == 11)
        {
            paintBackground(graphics);
            paintIntro(graphics);
            paintHud(graphics);
        } else
        if(state != 6 && state != -1)
        {
            paintBackground(graphics);
            paintBalls(graphics);
            paintThrower(graphics);
            paintHud(graphics);
        }
        if(tutorialMode && tutorialStep != 0 && tutorialTimer > 1000)
            hintBox.paint(graphics, screenWidth / 8, screenHeight / 8);
    }

    /**
     * Loads the sprite for slot loadIndex and advances to the next slot; after the last one it
     * switches to state 6 for round setup. The id list is rebuilt on each call because several
     * entries depend on level and player types. Slots are used by index throughout the painters
     * (for example 2 is the ground tile, 3 the target, 4 and 5 the team balls, 11 to 16 the
     * thrower poses, 17 and 18 the badges).
     */
    private void loadNextSprite()
    {
        int ids[] = {
            level == 0 ? 327855 : level == 1 ? 327881 : level == 2 ? 393245 : 393282,
            level == 0 ? 327864 : level == 1 ? 327890 : level == 2 ? 393247 : 393285,
            level == 0 ? 327868 : level == 1 ? 393217 : level == 2 ? 393256 : 393296, 327806,
            playerOneType == 0 ? 327810 : playerOneType == 1 ? 327821 : 327829, playerTwoType == 0 ? 327810 : playerTwoType == 1 ? 327821 : 327829, 327846,
            327842, 327720, 327728, 327717, playerSpriteId(0, 0), playerSpriteId(0, 1), playerSpriteId(0, 2), playerSpriteId(1, 0), playerSpriteId(1, 1), playerSpriteId(1, 2),
            playerOneType == 0 ? 327691 : playerOneType == 1 ? 327696 : 327700,
            playerTwoType == 0 ? 327691
            : playerTwoType == 1 ? 327696 : level == 0 ? 327700 : level == 1 ? 327704 : level == 2 ? 327712 : 327708, 327760,
            327727, 327854, 131099, level == 0 ? 327876 : level == 1 ? 393240 : level == 2 ? 393262 : 458753,
            level == 0 ? 327878 : level == 1 ? 393242 : level == 2 ? 393242 : 458755, 393244,
            level == 0 ? 327780 : level == 1 ? 327795 : level == 2 ? 327792 : 327769,
            level == 0 ? 327776 : level == 1 ? 327784 : level == 2 ? 327788 : 327799, 327848, 327839, 327804, 327802,
            level == 0 ? 327739 : level == 1 ? 327744 : level == 2 ? 327747 : 327749, 327754, 327716, 327768,
            level == 1 ? 393233 : 458756, level == 1 ? 393237 : 458758, 393225, 393229, 393264, 393279, 393278, 393280,
            327808
        };
        if(loadIndex == stepCount)
        {
            state = 6;
            return;
        }
        // A -1 entry would leave the slot null; the painters check some optional slots such as 0,
        // 1, 8 and 32 for null.
        if(ids[loadIndex] != -1)
        {
            boolean loops = false;
            // The listed slots are built with the second Sprite argument set to true; all others
            // get false.
            if(loadIndex == 27 || loadIndex == 36 || loadIndex == 37 || loadIndex == 38 || loadIndex == 39 || loadIndex == 25 || loadIndex == 40 || loadIndex == 41 || loadIndex == 42
                    || loadIndex == 43 || loadIndex == 31 || loadIndex == 30 || loadIndex == 34 || loadIndex == 24)
                loops = true;
            sprites[loadIndex] = new Sprite(Sprite.loadData(ids[loadIndex]), loops);
        } else
        {
            sprites[loadIndex] = null;
        }
        loadIndex++;
    }

    /**
     * Picks the resource id for one thrower pose. Team members of type 0 get one set of ids and
     * all other types another, chosen by level. Any pose other than 0 or 1 falls through to the
     * third set.
     */
    private int playerSpriteId(int team, int pose)
    {
        if(pose == 0)
        {
            if(team == 0 && playerOneType == 0 || team == 1 && playerTwoType == 0)
            {
                if(level == 0)
                    return 262157;
                if(level == 1)
                    return 262144;
                if(level == 2)
                    return 262161;
                return 262171;
            }
            if(level == 0)
                return 262190;
            if(level == 1)
                return 262177;
            if(level == 2)
                return 262194;
            return 327687;
        }
        if(pose == 1)
        {
            if(team == 0 && playerOneType == 0 || team == 1 && playerTwoType == 0)
            {
                if(level == 0)
                    return 262159;
                if(level == 1)
                    return 262151;
                if(level == 2)
                    return 262169;
                return 262175;
            }
            if(level == 0)
                return 262192;
            if(level == 1)
                return 262184;
            if(level == 2)
                return 327685;
            return 327689;
        }
        if(team == 0 && playerOneType == 0 || team == 1 && playerTwoType == 0)
        {
            if(level == 0)
                return 262160;
            if(level == 1)
                return 262156;
            if(level == 2)
                return 262170;
            return 262176;
        }
        if(level == 0)
            return 262193;
        if(level == 1)
            return 262188;
        if(level == 2)
            return 327686;
        return 327690;
    }

    /**
     * Draws both standing throwers and steps the intro animation through eight frames at the
     * screen centre.
     */
    private void paintIntro(Graphics graphics)
    {
        paintThrowers(graphics);
        sprites[19].setFrame(introFrame % 8);
        sprites[19].draw(graphics, screenWidth / 2, screenHeight / 2);
    }

    /**
     * Draws the overview strip used during the meter states. Positions map from world x and depth
     * onto the strip's rectangle, read from sprite 32's data. The strip covers the course from two
     * marker spacings before the first marker to four after it. Example for level 0: start (41 -
     * 40) * 1000 = 1000 and length 6 * 20 * 1000 = 120000.
     */
    private void paintMiniMap(Graphics graphics)
    {
        sprites[32].draw(graphics, screenWidth / 2, 0);
        int mapStart = ((markerStart[level] - 2 * markerSpacing[level]) * 100000) / 100;
        int mapLength = (6 * markerSpacing[level] * 100000) / 100;
        short mapData[] = sprites[32].getData();
        int offset = sprites[32].getDataOffset();
        offset++;
        int mapX = screenWidth / 2 + mapData[offset + 0 + 1];
        short mapY = mapData[offset + 0 + 2];
        short mapWidth = mapData[offset + 0 + 3];
        short mapHeight = mapData[offset + 0 + 4];
        for(int i = 0; i <= jackIndex; i++)
        {
            // Skips balls that are still within 20000 of the throw line; the skip stops at
            // jackIndex, so the target is always drawn.
            for(; posX[i] <= 20000 && i < jackIndex; i++) {}
            if(i == jackIndex)
                sprites[33].setFrame(3);
            else
            if(i % 2 == 0)
                sprites[33].setFrame(playerOneType);
            else
                sprites[33].setFrame(playerTwoType);
            // The dot is capped at the strip's right end. Depth is flipped so y = 0 sits at the
            // bottom edge.
            int x = Math.min(mapX + ((posX[i] - mapStart) * mapWidth) / mapLength, mapX + mapWidth);
            int y = (mapY + mapHeight) - (posY[i] * mapHeight) / 24000;
            sprites[33].draw(graphics, x, y);
        }

    }

    /**
     * Draws the heads-up layer. The meter states show only the overview strip. Idle and scoring
     * states show both badges, the remaining-ball icons, the scores and, at round end, the result
     * text and floating points. During a throw only the thrower's badge is drawn, with a letterbox
     * when the computer throws for team two.
     */
    private void paintHud(Graphics graphics)
    {
        if(sprites[32] != null && (state == 8 || state == 9))
        {
            paintMiniMap(graphics);
            return;
        }
        if(state != 5 && state != 4 && state != 8 && state != 9)
        {
            if(state == 7 && (currentBall % 2 == 0 && playerOneType == 2 || currentBall % 2 == 1 && playerTwoType == 2))
                paintLetterbox(graphics, Math.max(0, 700 - phaseTimer));
            int iconMargin = (3 * sprites[4].getWidth()) / 4;
            if(currentBall % 2 == 0)
            {
                paintTeamOneBadge(graphics, true);
                paintTeamTwoBadge(graphics, false);
            } else
            if(currentBall % 2 == 1)
            {
                paintTeamOneBadge(graphics, false);
                paintTeamTwoBadge(graphics, true);
            }
            int iconY = 3 + (sprites[4].getHeight() + sprites[17].getHeight());
            // Each pass draws one ball per team, filling inwards from each edge, so ball 0 sits
            // innermost. A thrown ball switches to the used icon, sprite 6.
            for(int i = 0; i < jackIndex / 2; i++)
            {
                int iconOne = 4;
                sprites[4].setFrame(3);
                if(posX[i * 2] != 0)
                    iconOne = 6;
                sprites[iconOne].setFrame(0);
                sprites[iconOne].draw(graphics, iconMargin + (jackIndex / 2 - i - 1) * sprites[4].getWidth(), iconY);
                int iconTwo = 5;
                sprites[5].setFrame(3);
                if(posX[i * 2 + 1] != 0)
                    iconTwo = 6;
                sprites[iconTwo].setFrame(0);
                sprites[iconTwo].draw(graphics, screenWidth - (iconMargin + (jackIndex / 2 - i - 1) * sprites[4].getWidth()), iconY);
            }

            int scoreX = sprites[4].getWidth() / 2 + sprites[17].getWidth() + screenWidth / 40;
            int scoreY = sprites[17].getWidth() / 2;
            // Shows score out of target, such as 2/4; the anchors 20 and 24 equal the Graphics
            // TOP|LEFT and TOP|RIGHT sums, which mirror the two scores across the screen.
            textFont.drawString(graphics, new StringBuffer().append(scoreOne).append("/").append(targetScore).toString(), scoreX, scoreY, 20);
            textFont.drawString(graphics, new StringBuffer().append(scoreTwo).append("/").append(targetScore).toString(), screenWidth - scoreX, scoreY, 24);
            int textY = iconY + sprites[4].getHeight();
            if(state == 10)
            {
                int messageIds[] = {
                    175, 176, 177, 178, 179
                };
                if(ranking[0][0] % 2 == 0)
                {
                    int count;
                    // Counts the leader's scoring balls with the same test as updateScoring; the
                    // count picks one of the five messages. Example: two counting balls select
                    // entry 1, id 176.
                    for(count = 1; ranking[count][0] % 2 == 0 && posX[ranking[count][0]] > 0 && ranking[count][1] < 1600000; count++) {}
                    String message = KeyInput.format(KeyInput.getText(messageIds[count - 1]), new String[] {
                        playerOneName
                    });
                    String lines[] = FormList.wrapTextWithBitmapFont(message, hudFont, (9 * screenWidth) / 10);
                    for(int i = 0; i < lines.length; i++)
                        hudFont.drawString(graphics, lines[i], screenWidth / 2, textY + i * (hudFont.getHeight() + 1), 17);

                } else
                if(ranking[0][0] % 2 == 1)
                {
                    int count;
                    for(count = 1; ranking[count][0] % 2 == 1 && posX[ranking[count][0]] > 0 && ranking[count][1] < 1600000; count++) {}
                    String message = KeyInput.format(KeyInput.getText(messageIds[count - 1]), new String[] {
                        playerTwoName
                    });
                    String lines[] = FormList.wrapTextWithBitmapFont(message, hudFont, (9 * screenWidth) / 10);
                    for(int i = 0; i < lines.length; i++)
                        hudFont.drawString(graphics, lines[i], screenWidth / 2, textY + i * (hudFont.getHeight() + 1), 17);

                }
                int startY = textY;
                for(int i = 0; i < 5; i++)
                {
                    int x = screenX(pointsX[i]);
                    int y;
                    if(pointsValue[i] > 0)
                    {
                        // Between 5000 and 9000 ms each value glides from the ball's screen y
                        // towards the message line: at 5000 it sits on the ball, at 9000 it is
                        // four fifths of the way. Outside that window it is placed at y = -50, off
                        // screen.
                        if(pointsTimer[i] > 5000 && pointsTimer[i] <= 9000)
                            y = startY + ((10000 - pointsTimer[i]) * (pointsY[i] - startY)) / 5000;
                        else
                            y = -50;
                    } else
                    {
                        y = -50;
                    }
                    // Draws up to four digits, starting two digit widths left of the ball; the
                    // thousands digit appears only for values of 1000 or more. Example: 850 draws
                    // 8, 5 and 0 in the second to fourth places.
                    if(pointsValue[i] != 0)
                    {
                        int digitX = x - 2 * sprites[22].getWidth();
                        sprites[22].setFrame(pointsValue[i] / 1000);
                        if(pointsValue[i] >= 1000)
                            sprites[22].draw(graphics, digitX, y);
                        digitX += sprites[22].getWidth();
                        sprites[22].setFrame((pointsValue[i] / 100) % 10);
                        sprites[22].draw(graphics, digitX, y);
                        digitX += sprites[22].getWidth();
                        sprites[22].setFrame((pointsValue[i] / 10) % 10);
                        sprites[22].draw(graphics, digitX, y);
                        digitX += sprites[22].getWidth();
                        sprites[22].setFrame((pointsValue[i] / 1) % 10);
                        sprites[22].draw(graphics, digitX, y);
                    }
                }

            }
            return;
        }
        if(currentBall % 2 == 1 && playerTwoType == 2)
            paintLetterbox(graphics, phaseTimer);
        if(currentBall % 2 == 0)
        {
            paintTeamOneBadge(graphics, true);
            return;
        }
        paintTeamTwoBadge(graphics, true);
    }

    /**
     * Black bars grow linearly to 32 px at the top and 16 px at the bottom over 700 ms. Example:
     * 350 ms gives 16 px and 8 px.
     */
    private void paintLetterbox(Graphics graphics, int time)
    {
        graphics.setColor(0);
        int barHeight = (32 * Math.min(time, 700)) / 700;
        graphics.fillRect(0, 0, screenWidth, barHeight);
        graphics.fillRect(0, screenHeight - barHeight / 2, screenWidth, barHeight / 2);
    }

    /**
     * True for every state except target travel (1), aiming (3), the throw (4 and 5) and the
     * meters (8 and 9); the badges drop their highlight then.
     */
    private boolean isIdleState()
    {
        if(state != 4 && state != 5 && state != 8 && state != 9 && state != 3 && state != 1)
            return true;
        else
            return false;
    }

    /**
     * Frame 0 until both opening balls are out, then frame 2 when team one leads and frame 1 when
     * it trails. The blinking highlight, sprite 34, is timed by blinkTimer.
     */
    private void paintTeamOneBadge(Graphics graphics, boolean active)
    {
        if(isIdleState())
            active = false;
        if(currentBall < 2)
            sprites[17].setFrame(0);
        else
        if(ranking[0][0] % 2 == 0)
            sprites[17].setFrame(2);
        else
            sprites[17].setFrame(1);
        sprites[17].draw(graphics, sprites[4].getWidth() / 2 + sprites[17].getWidth() / 2, 3 + sprites[17].getHeight() / 2);
        if(active)
        {
            sprites[34].setFrame(0);
            sprites[34].setTime(blinkTimer);
            sprites[34].draw(graphics, sprites[4].getWidth() / 2 + sprites[17].getWidth() / 2, 3 + sprites[17].getHeight() / 2);
        }
    }

    private void paintTeamTwoBadge(Graphics graphics, boolean active)
    {
        if(isIdleState())
            active = false;
        // Mirrors team one's frames: frame 1 when team one leads, frame 2 when team two leads.
        if(currentBall < 2)
            sprites[18].setFrame(0);
        else
        if(ranking[0][0] % 2 == 0)
            sprites[18].setFrame(1);
        else
            sprites[18].setFrame(2);
        // The commentary bubble grows leftward from just right of the badge and is skipped when
        // the text would leave less than three segment widths of room at the left edge.
        if(commentTimer > 0)
        {
            int right = (screenWidth - sprites[4].getWidth() / 2 - sprites[17].getWidth() / 2) + sprites[35].getWidth();
            int textWidth = hudFont.stringWidth(commentText);
            int left;
            if((left = (right - textWidth) - sprites[35].getWidth()) - 3 * sprites[35].getWidth() > 0)
            {
                int x = right;
                int y = 2 * sprites[4].getHeight() + sprites[17].getHeight();
                sprites[35].setFrame(2);
                sprites[35].draw(graphics, right, y);
                sprites[35].setFrame(1);
                int segments = 0;
                // Draws the right cap, then middle segments leftwards until past the text's left
                // end, then the left cap. The padding centres the right-anchored text within the
                // drawn segments.
                while(x > left) 
                {
                    x -= sprites[35].getWidth();
                    sprites[35].draw(graphics, x, y);
                    segments++;
                }
                int capX = x - sprites[35].getWidth();
                sprites[35].setFrame(0);
                sprites[35].draw(graphics, capX, y);
                int padding = (segments * sprites[35].getWidth() - textWidth) / 2;
                hudFont.drawString(graphics, commentText, right - sprites[35].getWidth() - padding, y, 24);
            }
        }
        sprites[18].draw(graphics, screenWidth - sprites[4].getWidth() / 2 - sprites[17].getWidth() / 2, 3 + sprites[18].getHeight() / 2);
        if(active)
        {
            sprites[34].setFrame(0);
            sprites[34].setTime(blinkTimer);
            sprites[34].draw(graphics, screenWidth - sprites[4].getWidth() / 2 - sprites[17].getWidth() / 2, 3 + sprites[18].getHeight() / 2);
        }
    }

    /**
     * Draws the current human thrower at the throw point, or both throwers while the target
     * travels; computer throwers and the intro are excluded. The meter overlay follows in the
     * meter and rolling states.
     */
    private void paintThrower(Graphics graphics)
    {
        if(((currentBall % 2 != 0 || playerOneType != 2) && (currentBall % 2 != 1 || playerTwoType != 2) || state == 1) && state != 11)
        {
            if(state == 1)
            {
                paintThrowers(graphics);
                return;
            }
            if(throwerSprite == -1)
            {
                throwerSprite = 11 + (currentBall % 2) * 3;
                sprites[throwerSprite].setFrame(0);
            }
            int x = screenX(0);
            // The thrower stands at the throw line (x 0, centre depth) at launch height.
            int y = screenY(12000, throwHeight);
            sprites[throwerSprite].draw(graphics, x, y);
        }
        if(state == 8 || state == 9 || state == 5)
            paintMeter(graphics);
    }

    private void paintThrowers(Graphics graphics)
    {
        int y = screenY(12000, throwHeight);
        int x;
        // Team two's thrower is drawn half a screen to the right of team one's.
        int secondX = (x = screenX(0)) + screenWidth / 2;
        if(playerOneType != 2)
        {
            sprites[11].setFrame(0);
            sprites[11].draw(graphics, x, y);
        }
        if(playerTwoType != 2)
        {
            sprites[14].setFrame(0);
            sprites[14].draw(graphics, secondX, y);
        }
    }

    /**
     * Draws the power bar in both meter states and the direction gauge in state 9. The bar's fill
     * is frame 1 clipped to a width interpolated between seven segment x positions from the sprite
     * data, each record five values apart. Example: power 5000 is segment 3 with remainder 2, so
     * the clip ends just past segment 3. Copying segment 6 into slot 7 keeps full power, segment 6
     * with remainder 4, at the last position.
     */
    private void paintMeter(Graphics graphics)
    {
        if(sprites[8] != null)
        {
            int y = screenY(12000, throwHeight);
            int x = screenX(0);
            if(state == 8 || state == 9)
            {
                sprites[8].setFrame(0);
                sprites[8].draw(graphics, x, y);
                short meterData[] = sprites[8].getData();
                int offset = sprites[8].getDataOffset();
                offset++;
                int segmentX[] = new int[8];
                for(int i = 0; i < 7; i++)
                    segmentX[i] = meterData[offset + i * 5 + 1] - meterData[offset + 0 + 1];

                segmentX[7] = segmentX[6];
                int clipX = x + meterData[offset + 0 + 1] + meterData[offset + 0 + 3] / 2;
                // Once power is locked the bar shows the locked value; before that it shows the
                // live meter.
                int power = powerLocked;
                if(powerLocked <= 0)
                    power = meterValue;
                int segment = Math.min(power / 1666, 6);
                graphics.setClip(clipX, 0, segmentX[segment] + ((segmentX[segment + 1] - segmentX[segment]) * (power % 1666)) / 1666, screenHeight);
                sprites[8].setFrame(1);
                sprites[8].draw(graphics, x, y);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
            if(state == 9)
            {
                sprites[10].setFrame(0);
                sprites[10].draw(graphics, x, y);
                short gaugeData[] = sprites[10].getData();
                int offset = sprites[10].getDataOffset();
                offset++;
                // The marker runs from the gauge's bottom record to its top record. The sweep
                // value is folded to a triangle, so 13000 shows as 7000. After locking, the marker
                // stays at the locked direction.
                int topY = y + gaugeData[offset + 10 + 2] + gaugeData[offset + 10 + 4] / 2;
                int bottomY = y + gaugeData[offset + 0 + 2] + gaugeData[offset + 0 + 4] / 2;
                int markerX = x + gaugeData[offset + 0 + 1] + gaugeData[offset + 0 + 3] / 2;
                int value = meterValue;
                if(meterValue > 10000)
                    value = 20000 - value;
                int markerY;
                if(directionLocked <= 0)
                    markerY = bottomY - (value * (bottomY - topY)) / 10000;
                else
                    markerY = bottomY - (directionLocked * (bottomY - topY)) / 10000;
                sprites[10].setFrame(1);
                sprites[10].draw(graphics, markerX, markerY);
            }
        }
    }

    /**
     * Picks the thrower pose and its animation time from the current meter phase. A computer team
     * two is never posed here. Charging plays the standing pose timed by meterValue / 2. The
     * wind-up after direction lock runs the standing pose from 5000 to 10000 while meterValue is
     * below 0, then the swing pose (sprite 12 or 15) timed by meterValue. During rolling the
     * follow-through pose (sprite 13 or 16) runs while meterValue is below -100.
     */
    private void updateThrowerPose()
    {
        if(currentBall % 2 == 1 && playerTwoType == 2)
            return;
        if(state == 8)
            if(powerLocked <= 0 && !charging)
            {
                throwerSprite = 11 + (currentBall % 2) * 3;
                sprites[throwerSprite].setFrame(0);
            } else
            if(powerLocked <= 0 && charging)
            {
                throwerSprite = 11 + (currentBall % 2) * 3;
                sprites[throwerSprite].setFrame(0);
                sprites[throwerSprite].setTime(meterValue / 2);
            }
        if(state == 9)
        {
            if(directionLocked > 0 && charging && meterValue < 0)
            {
                throwerSprite = 11 + (currentBall % 2) * 3;
                sprites[throwerSprite].setFrame(0);
                sprites[throwerSprite].setTime(10000 + meterValue / 2);
                return;
            }
            if(directionLocked > 0 && charging && meterValue > 0)
            {
                throwerSprite = 12 + (currentBall % 2) * 3;
                sprites[throwerSprite].setFrame(0);
                sprites[throwerSprite].setTime(meterValue);
                return;
            }
        } else
        {
            if(state == 5)
            {
                if(meterValue < -100)
                {
                    throwerSprite = 13 + (currentBall % 2) * 3;
                    sprites[throwerSprite].setFrame(0);
                    sprites[throwerSprite].setTime(10000 + meterValue);
                    return;
                }
                throwerSprite = 11 + (currentBall % 2) * 3;
                sprites[throwerSprite].setFrame(0);
                return;
            }
            if(state == 3)
            {
                throwerSprite = 11 + (currentBall % 2) * 3;
                sprites[throwerSprite].setFrame(0);
            }
        }
    }

    /**
     * Draws the scenery back to front: tiled back layer, level extras, a hill layer scrolling at a
     * fifth of the ground speed, ground tiles, holes and the four blinking distance markers.
     * cameraLift raises the layers by different amounts. Math.max keeps each back layer's y at or
     * below that of the layer in front of it, clamped to the screen height.
     */
    private void paintBackground(Graphics graphics)
    {
        int lift = cameraLift / 2;
        int groundHeight = sprites[2].getHeight() - sprites[2].getOffsetY();
        int groundY = Math.min((screenHeight - groundHeight) + lift, screenHeight + 1);
        int hillsY = Math.max((screenHeight - groundHeight) + 10 + ((groundHeight - 10) * lift) / groundHeight, Math.min(groundY, screenHeight));
        int skyY = Math.max((screenHeight - groundHeight) + 25 + ((groundHeight - 25) * lift) / groundHeight, Math.min(hillsY, screenHeight));
        int x = 0;
        if(sprites[0] != null)
        {
            for(; x < screenWidth; x += (100 * sprites[0].getWidth()) / 100)
                sprites[0].draw(graphics, x, skyY);

        } else
        {
            graphics.setColor(1087982);
            graphics.fillRect(0, 0, screenWidth, skyY);
        }
        if(level == 3)
            paintLevelThreeScenery(graphics, skyY);
        // screenX(-viewWidth / 2) equals minus the camera x in pixels; dividing by 5 gives the
        // slow parallax. Tiling starts one tile left so the scrolled gap is always covered.
        int hillsX = screenX(-viewWidth / 2) / 5;
        if(sprites[1] != null)
        {
            for(int tileX = hillsX - sprites[1].getWidth(); tileX - sprites[1].getOffsetX() < screenWidth; tileX += sprites[1].getWidth())
                if(tileX + sprites[1].getWidth() > 0)
                    sprites[1].draw(graphics, tileX, hillsY);

        } else
        {
            graphics.setColor(1087982);
            graphics.fillRect(0, 0, screenWidth, hillsY);
        }
        if(level == 2)
            paintLevelTwoScenery(graphics, hillsY);
        if(level == 1)
            paintLevelOneScenery(graphics, groundY);
        int groundX;
        for(int tileX = (groundX = screenX(-viewWidth / 2)) - sprites[2].getWidth(); tileX < screenWidth; tileX += sprites[2].getWidth())
            if(tileX + sprites[2].getWidth() > 0)
                sprites[2].draw(graphics, tileX, groundY);

        for(int i = 0; i < holeCount; i++)
            sprites[23].draw(graphics, screenX(holeX[i]), screenY(holeY[i] + ballSize / 2, 0));

        for(int i = 0; i < 4; i++)
        {
            // Markers sit at markerStart + i * markerSpacing percent of 100000, on the far edge of
            // the lane. Each has a frame pair that toggles every 200 ms.
            int markerX = screenX(((markerStart[level] + i * markerSpacing[level]) * 100000) / 100);
            int markerY = screenY(24000, 0);
            sprites[9].setFrame(i * 2 + (blinkTimer % 400) / 200);
            sprites[9].draw(graphics, markerX, markerY);
        }

    }

    /**
     * Eight props placed at fixed pixel positions on the ground layer's scale. Each is skipped
     * when more than 20 px off screen, and each gets a different animation offset so they do not
     * move in step.
     */
    private void paintLevelOneScenery(Graphics graphics, int y)
    {
        int propX[] = {
            167, 404, 482, 228, 248, 452, 197, 375
        };
        int propOffsetY[] = {
            -1, -2, 0, -1, -1, 2, 0, 0
        };
        int propSprite[] = {
            36, 36, 37, 37, 38, 38, 39, 39
        };
        for(int i = 0; i < 8; i++)
        {
            int x;
            if((x = screenX(propX[i] * worldScale - viewWidth / 2)) > -20 && x < screenWidth + 20)
            {
                sprites[propSprite[i]].setFrame(0);
                sprites[propSprite[i]].setTime(ambientTimer + i * 100);
                sprites[propSprite[i]].draw(graphics, x, y + propOffsetY[i]);
            }
        }

    }

    /**
     * Ten props on the hill layer. screenX(viewWidth / 2) / 5 gives them the same one-fifth
     * parallax as the hills.
     */
    private void paintLevelTwoScenery(Graphics graphics, int y)
    {
        int propX[] = {
            135, 232, 188, 310, 28, 206, 407, 282, 162, -1
        };
        int propOffsetY[] = {
            -61, -53, -54, -56, -54, -48, -54, -67, -64, -60
        };
        int propSprite[] = {
            40, 41, 41, 41, 42, 42, 42, 43, 43, 43
        };
        for(int i = 0; i < 10; i++)
        {
            int x;
            if((x = screenX(viewWidth / 2) / 5 + propX[i]) > -20 && x < screenWidth + 20)
            {
                sprites[propSprite[i]].setFrame(0);
                sprites[propSprite[i]].setTime(ambientTimer + i * 150);
                sprites[propSprite[i]].draw(graphics, x, y + propOffsetY[i]);
            }
        }

    }

    /**
     * Two props drift across a range of 500000 / (2 * worldScale) pixels, one looping every 300 s
     * and one every 600 s of ambientTimer, offset against the camera at a tenth of the ground
     * speed.
     */
    private void paintLevelThreeScenery(Graphics graphics, int y)
    {
        int range = 500000 / (worldScale * 2);
        int firstX = (screenX(viewWidth / 2) / 10 + (ambientTimer % 300000 * range) / 300000) - screenWidth;
        sprites[36].draw(graphics, firstX, y);
        int secondX = (screenX(viewWidth / 2) / 10 + ((ambientTimer + 100000) % 600000 * range) / 600000) - screenWidth;
        sprites[37].draw(graphics, secondX, y);
    }

    /**
     * Draws everything on the lane in back-to-front order: the dashed aim line, dust, each ball or
     * the target with its shadow and overlays, the scoring markers, and then the spark and click
     * effects on top.
     */
    private void paintBalls(Graphics graphics)
    {
        if(state == 3 && aimAction != 5)
        {
            int aimLineY = screenY(aimY, 0);
            // Dashes are three sprite widths apart and slide one spacing per second of blinkTimer.
            for(int x = (sprites[20].getWidth() * 3 * (blinkTimer % 1000)) / 1000; x < screenWidth + sprites[20].getWidth(); x += sprites[20].getWidth() * 3)
                sprites[20].draw(graphics, x, aimLineY);

        }
        if(sprites[26] != null && !sprites[26].isDone() && dustX != 0)
        {
            int x = screenX(dustX);
            int y = screenY(dustY, 0);
            sprites[26].draw(graphics, x, y);
        }
        for(int i = 0; i <= jackIndex; i++)
        {
            int ball;
            if((ball = drawOrder[i]) == jackIndex && state != 1 && state != 11)
            {
                int x = screenX(posX[jackIndex]);
                int y = screenY(posY[jackIndex], posZ[jackIndex]);
                // On levels 1 and 2 a sinking target uses the animated sprite 25 instead of its
                // normal sprite and shadow.
                if(sinkTimer[jackIndex] > 0 && (level == 1 || level == 2))
                {
                    sprites[25].setFrame(0);
                    sprites[25].setTime(blinkTimer);
                    sprites[25].draw(graphics, x, y);
                } else
                {
                    if(posX[ball] > 0 && sinkTimer[ball] <= 0 && level != 3)
                    {
                        int shadowY = screenY(posY[ball], 0);
                        sprites[44].draw(graphics, x, shadowY);
                    }
                    sprites[3].draw(graphics, x, y);
                }
            } else
            if(ball < jackIndex)
            {
                boolean hidden = false;
                int ballSprite = ball % 2 == 0 ? 4 : 5;
                int x = screenX(posX[ball]);
                int y = screenY(posY[ball], posZ[ball]);
                if(ball != jackIndex && posX[ball] > 0 && sinkTimer[ball] <= 0 && level != 3)
                {
                    int shadowY = screenY(posY[ball], 0);
                    // The shadow shrinks as the ball climbs: frame 2 above 1.5 times the launch
                    // height, frame 1 above 0.75 times it.
                    if(posZ[ball] > (6 * throwHeight) / 4)
                        sprites[29].setFrame(2);
                    else
                    if(posZ[ball] > (3 * throwHeight) / 4)
                        sprites[29].setFrame(1);
                    else
                        sprites[29].setFrame(0);
                    sprites[29].draw(graphics, x, shadowY);
                }
                // rollPhase 0 to 999 picks one of three rolling frames; the row depends on depth:
                // 6 to 8 below y 9600, 3 to 5 in the middle, 0 to 2 beyond y 14400.
                sprites[ballSprite].setFrame((rollPhase[ball] / 333) % 3 + 3);
                if(posY[ball] < 9600)
                    sprites[ballSprite].setFrame((rollPhase[ball] / 333) % 3 + 6);
                if(posY[ball] > 14400)
                    sprites[ballSprite].setFrame((rollPhase[ball] / 333) % 3 + 0);
                // Balls at x 0 are not drawn; nor is the computer's ball during its launch state.
                if(posX[ball] > 0 && (ball != currentBall || state != 4))
                {
                    if(velX[ball] > rollFriction[level] * 10 && posZ[ball] <= 0)
                        sprites[27].draw(graphics, x, y);
                    // When the aim line is within two balls of the target, a ball sitting just in
                    // front of it blinks out every other 400 ms so the target stays visible.
                    if(state == 3 && Math.abs(aimY - posY[jackIndex]) < 2 * ballSize && posY[ball] <= posY[jackIndex] && posY[ball] + 2 * ballSize > posY[jackIndex]
                            && Math.abs(posX[ball] - posX[jackIndex]) < (4 * ballSize) / 3 && blinkTimer % 800 > 400)
                        hidden = true;
                    if(sinkTimer[ball] > 0)
                    {
                        // The sink clock advances here in paint by 30 per frame. On level 2, after
                        // 1500 a stopped ball is parked at x = -1 and counted as sunk, and the
                        // ranking is refreshed. Once objectCount - 3 balls are sunk, no more are
                        // taken: with 8 balls, at most 7.
                        sinkTimer[ball] += 30;
                        if(level == 2 && sinkTimer[ball] > 1500 && !moving[ball] && posX[ball] > 0)
                            if(sunkCount >= objectCount - 3)
                            {
                                sinkTimer[ball] = 0;
                            } else
                            {
                                posX[ball] = -1;
                                sunkCount++;
                                rankBalls();
                            }
                    }
                    if(!hidden)
                        if(level == 2 && sinkTimer[ball] > 0 && !moving[ball])
                        {
                            graphics.setClip(0, y - 50 - sprites[24].getHeight(), screenWidth, 50);
                            // The ball slides down into a 50 px clip band by up to half its
                            // height. Example: ballSize 3000, worldScale 200 and a timer of 1500
                            // give 3000 * 1500 / 600000 = 7 px.
                            int sinkY = y + (ballSize * Math.min(1500, sinkTimer[ball])) / (3000 * worldScale);
                            sprites[ballSprite].draw(graphics, x, sinkY);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                        } else
                        {
                            sprites[ballSprite].draw(graphics, x, y);
                        }
                    // Overlay sprite 24 marks a sinking ball on levels other than 3. On level 3 it
                    // is drawn instead on every grounded ball that is not sinking.
                    if(sinkTimer[ball] > 0 && level != 3)
                    {
                        sprites[24].setFrame(0);
                        sprites[24].setTime(rollPhase[ball]);
                        sprites[24].draw(graphics, x, y);
                    } else
                    if(sinkTimer[ball] == 0 && level == 3 && posZ[ball] <= 0)
                    {
                        sprites[24].setFrame(0);
                        sprites[24].setTime(rollPhase[ball]);
                        sprites[24].draw(graphics, x, y);
                    }
                }
                // Scoring markers blink only during state 7 (blink 0 elsewhere freezes the frame).
                // While aiming, a marker is hidden where the aim line crosses its ball.
                if(state == 7 || state == 10 || state == 3)
                {
                    int blink = 0;
                    if(state == 7)
                        blink = blinkTimer;
                    int aim = aimY;
                    if(scoring[ball] && (state != 3 || aim >= posY[ball] + (3 * ballSize) / 2 || aim <= posY[ball] - ballSize)
                            && (level != 2 || sinkTimer[ball] <= 0) && posX[ball] > 0)
                    {
                        if(posY[ball] < 9600)
                            sprites[7].setFrame(4 + (blink % 400) / 200);
                        else
                        if(posY[ball] <= 14400)
                            sprites[7].setFrame(2 + (blink % 400) / 200);
                        else
                            sprites[7].setFrame(0 + (blink % 400) / 200);
                        if(!hidden)
                            sprites[7].draw(graphics, x, y);
                    }
                }
            }
        }

        if(sprites[28] != null && !sprites[28].isDone() && sparkX != 0)
        {
            int x = screenX(sparkX);
            int y = screenY(sparkY, ballSize / 2);
            sprites[28].draw(graphics, x, y);
        }
        if(sprites[21] != null && !sprites[21].isDone() && clickX != 0)
        {
            int x = screenX(clickX);
            int y = screenY(clickY, ballSize / 2);
            sprites[21].draw(graphics, x, y);
        }
    }

    /**
     * Called when play comes back: a charge in progress is cancelled, held aim keys are dropped,
     * and the next update rebuilds commands and reports subState 3 again.
     */
    public final void resume()
    {
        FormList.requestScrollReset();
        if(state == 8)
        {
            charging = false;
            meterValue = 0;
            sprites[throwerSprite].setFrame(0);
        }
        resumePending = true;
        subState = 0;
        started = false;
        aimAction = 0;
    }

    /**
     * Rebuilds the command set for the current state. The ids match handleKey: 1 dismisses a
     * tutorial hint, 15 continues from states 10 and 12, 2 and 7 are the end-screen choices, and 9
     * sets subState 1 from any state. The dismiss command appears only after a hint has been up
     * for 1000 ms.
     */
    private void updateCommands()
    {
        KeyInput.clearKeys();
        if(tutorialMode && tutorialStep != 0)
        {
            KeyInput.addCommand(9, 0);
            if(tutorialTimer > 1000)
            {
                KeyInput.addCommand(1, 0);
                return;
            }
        } else
        {
            if(state == 13)
            {
                KeyInput.addCommand(2, 0);
                KeyInput.addCommand(7, 0);
                return;
            }
            if(state == 10 || state == 12)
            {
                KeyInput.addCommand(9, 0);
                KeyInput.addCommand(15, 0);
                return;
            }
            if(state != -1)
            {
                if(state == 0)
                    return;
                KeyInput.addCommand(9, 0);
            }
        }
    }

    /**
     * Queues a key event unless its type is 2. When all four slots are full, a type 1 event
     * replaces the newest entry instead of being lost; other types are dropped.
     */
    public final void queueKey(int key, int type)
    {
        if(type != 2)
        {
            boolean queued = false;
            for(int i = 0; i < 4; i++)
                if(keyQueue[i] == -98765 && !queued)
                {
                    keyQueue[i] = key;
                    keyTypeQueue[i] = type;
                    queued = true;
                }

            if(!queued && type == 1)
            {
                keyQueue[3] = key;
                keyTypeQueue[3] = type;
            }
        }
    }

    /**
     * Removes the oldest event, shifts the rest forward, and handles the removed event.
     */
    private void processKeyQueue()
    {
        if(keyQueue[0] != -98765)
        {
            int key = keyQueue[0];
            int type = keyTypeQueue[0];
            for(int i = 0; i < 3; i++)
            {
                keyQueue[i] = keyQueue[i + 1];
                keyTypeQueue[i] = keyTypeQueue[i + 1];
            }

            keyQueue[3] = -98765;
            keyTypeQueue[3] = -98765;
            handleKey(key, type);
        }
    }

    /**
     * Applies one key event to the current state. Type 0 and 1 events are mapped to a game action
     * code; type 3 events carry command ids. Action 53 is the one used to continue, to start and
     * lock the meters, and to confirm the aim. Actions 52 and 54 pan the view, and 50 and 56 move
     * the aim line in depth.
     */
    private void handleKey(int key, int type)
    {
        // Debug digits, active only after enableDebugKeys: 7 and 9 add a point to a team, while 1
        // and 3 hand a team the win and jump to the results.
        if(debugKeys && KeyInput.getDigit(key) == 7 && type == 0)
            scoreOne++;
        if(debugKeys && KeyInput.getDigit(key) == 9 && type == 0)
            scoreTwo++;
        if(debugKeys && KeyInput.getDigit(key) == 1 && type == 0)
        {
            scoreOne = Math.max(targetScore, scoreTwo + 1);
            state = 12;
            showResults();
        }
        if(debugKeys && KeyInput.getDigit(key) == 3 && type == 0)
        {
            scoreTwo = Math.max(targetScore, scoreOne + 1);
            state = 12;
            showResults();
        }
        int keyCode = KeyInput.getGameAction(key);
        if(type == 3 && key == 9)
            subState = 1;
        // A visible hint takes every key. It can be closed only after 1000 ms, and closing the
        // final hint (step 9) leads to the results.
        if(tutorialMode && tutorialStep != 0)
        {
            if(type == 0 && keyCode == 53 || type == 3 && key == 1)
            {
                if(tutorialTimer > 1000)
                {
                    if(tutorialStep == 9)
                    {
                        tutorialStep = 0;
                        showResults();
                        return;
                    }
                    tutorialStep = 0;
                    updateCommands();
                    return;
                }
            } else
            if(tutorialTimer > 1000)
                hintBox.handleKey(key, type);
            return;
        }
        if(state == 10 && (type == 0 && keyCode == 53 || type == 3 && key == 15))
        {
            // If neither team has reached the target score, a new round starts with the target
            // rolling again; otherwise the results are shown.
            if(scoreOne < targetScore && scoreTwo < targetScore)
            {
                resetRound();
                state = 1;
                updateCommands();
                return;
            }
            state = 12;
            showResults();
            if(tutorialMode)
                showTutorial(9);
            if(soundOn)
            {
                // Against a computer team two, one sound plays when team one failed to win
                // outright and the other sound plays otherwise; with any human team two the second
                // always plays.
                if(scoreOne <= scoreTwo && playerTwoType == 2)
                {
                    KeyInput.playSound(65550, 1);
                    return;
                }
                KeyInput.playSound(65552, 1);
                return;
            }
        } else
        {
            if(state == 12)
            {
                if(type == 0 && keyCode == 53 || type == 3 && key == 15)
                {
                    // GameScene.mode 0 leaves through subState 2; other modes go on to the end
                    // screen first.
                    if(GameScene.mode == 0)
                    {
                        subState = 2;
                        KeyInput.clearKeys();
                        return;
                    }
                    state = 13;
                    showEndScreen();
                    return;
                }
                resultBox.handleKey(key, type);
                return;
            }
            if(state == 13)
            {
                if(type == 0 && keyCode == 53 || type == 3 && key == 2)
                {
                    subState = 4;
                    return;
                }
                if(type == 3 && key == 7)
                {
                    subState = 2;
                    KeyInput.clearKeys();
                    return;
                }
            } else
            if(state == 8)
            {
                if(type == 0 && keyCode == 53)
                {
                    // The first press starts charging from zero; further presses while charging
                    // are ignored.
                    if(!charging)
                    {
                        charging = true;
                        meterValue = 0;
                        return;
                    }
                    if(charging)
                        return;
                } else
                if(type == 1 && keyCode == 53 && powerLocked <= 0)
                {
                    // Letting go below 1428, about a seventh of full scale, cancels the charge.
                    // Otherwise the current value becomes the locked power and the direction meter
                    // starts.
                    if(charging && meterValue < 1428)
                    {
                        charging = false;
                        meterValue = 0;
                        return;
                    }
                    if(charging)
                    {
                        powerLocked = meterValue;
                        state = 9;
                        meterValue = 0;
                        meterBoost = 0;
                        if(tutorialMode && currentBall == 0)
                        {
                            showTutorial(6);
                            return;
                        }
                    }
                }
            } else
            if(state == 9)
            {
                // Only the first press in state 9 locks direction, folding the sweep to 0..10000.
                // Example: 13000 locks as 7000. The meter then restarts at -10000 for the wind-up.
                if(type == 0 && keyCode == 53 && directionLocked < 0)
                {
                    int value = meterValue;
                    if(meterValue > 10000)
                        value = 20000 - value;
                    directionLocked = value;
                    meterValue = -10000;
                    return;
                }
            } else
            if(state == 3)
            {
                // Once the return to the thrower has started, aiming keys are ignored.
                if(aimAction == 5)
                    return;
                if(type == 0 && keyCode == 53)
                {
                    aimAction = 5;
                    if(tutorialMode && currentBall == 0)
                    {
                        showTutorial(10);
                        return;
                    }
                } else
                {
                    // A type 1 event stops whichever aim movement was running.
                    if(type == 1)
                    {
                        aimAction = 0;
                        return;
                    }
                    if(type == 0)
                    {
                        if(keyCode == 52)
                        {
                            aimAction = 3;
                            return;
                        }
                        if(keyCode == 54)
                        {
                            aimAction = 4;
                            return;
                        }
                        if(keyCode == 50)
                        {
                            aimAction = 1;
                            return;
                        }
                        if(keyCode == 56)
                            aimAction = 2;
                    }
                }
            }
        }
    }

    /**
     * Launches the target from 1000 times the level's start value (33000 on level 0), at centre
     * depth and two thirds of the launch height. It gets a random forward speed of 400 to 799 and
     * a sideways speed of -150 to 149.
     */
    private void placeJack()
    {
        posX[jackIndex] = jackStartX[level] * 1000;
        posY[jackIndex] = 12000;
        posZ[jackIndex] = (2 * throwHeight) / 3;
        velX[jackIndex] = 400 + nextRandom(400);
        velY[jackIndex] = -150 + nextRandom(300);
        velZ[jackIndex] = 0;
        moving[jackIndex] = true;
    }

    /**
     * Sets the launch velocity of currentBall and puts it at the throw point. A computer team
     * picks one of three plans. It can strike a team-one ball that is close to the target, aiming
     * 97% of the way to it. It can lob at the target, with probability (1 + difficulty + level) *
     * 12 percent, 48% on level 1 at difficulty 2. Otherwise it rolls up short at aiShortPct of the
     * distance. Each plan adds random error that shrinks with level and difficulty.
     */
    private void throwBall()
    {
        int velocity[];
        if(currentBall % 2 == 0 && playerOneType == 2 || currentBall % 2 == 1 && playerTwoType == 2)
        {
            if((ranking[0][0] % 2 == 0 && posX[ranking[0][0]] != 0 && ranking[0][1] < 3500 || ranking[0][0] % 2 == 1
                    && posX[ranking[0][0]] > 0 && ranking[1][0] % 2 == 0 && posX[ranking[1][0]] > 0 && ranking[2][0] % 2 == 1
                    && posX[ranking[2][0]] > 0) && nextRandom(100) < aiHitChance[level])
            {
                cpuTargetX = 0;
                cpuTargetY = 0;
                if(ranking[0][0] % 2 == 0)
                {
                    cpuTargetX = (97 * posX[ranking[0][0]]) / 100;
                    cpuTargetY = 12000 + (97 * (posY[ranking[0][0]] - 12000)) / 100;
                } else
                {
                    cpuTargetX = (97 * posX[ranking[1][0]]) / 100;
                    cpuTargetY = 12000 + (97 * (posY[ranking[1][0]] - 12000)) / 100;
                }
                // Error scale example: level 0, difficulty 0 and ballSize 3000 give 37 * 3000 / 18
                // = 6166. The random offset pulls the aim back towards the target's side of the
                // struck ball.
                int errorX = ((aiErrorX[level] - difficulty * 2) * ballSize) / 18;
                if(cpuTargetX > posX[jackIndex])
                    cpuTargetX -= nextRandom((4 * errorX) / 3);
                else
                    cpuTargetX += nextRandom((4 * errorX) / 3);
                int errorY = ((aiErrorY[level] - difficulty * 2) * ballSize) / 15;
                if(cpuTargetY > posY[jackIndex])
                    cpuTargetY -= nextRandom(errorY);
                else
                    cpuTargetY = (cpuTargetY - (2 * errorY) / 3) + nextRandom(4 * errorY) / 3;
                velocity = rollVelocity(cpuTargetX, cpuTargetY);
            } else
            if(nextRandom(100) < (1 + difficulty + level) * 12)
            {
                cpuTargetX = posX[jackIndex];
                cpuTargetY = posY[jackIndex];
                int errorX = ((aiErrorX[level] - difficulty * 2) * ballSize) / 16;
                cpuTargetX = (cpuTargetX - errorX) + nextRandom((3 * errorX) / 2);
                int errorY = ((aiErrorY[level] - difficulty * 2) * ballSize) / 14;
                cpuTargetY = (cpuTargetY - errorY) + nextRandom(2 * errorY);
                velocity = lobVelocity(cpuTargetX, cpuTargetY);
            } else
            {
                cpuTargetX = (aiShortPct[level] * posX[jackIndex]) / 100;
                cpuTargetY = 12000 + (aiShortPct[level] * (posY[jackIndex] - 12000)) / 100;
                int errorX = ((aiErrorX[level] - difficulty * 2) * ballSize) / 18;
                cpuTargetX = (cpuTargetX - errorX) + nextRandom((3 * errorX) / 2);
                int errorY = ((aiErrorY[level] - difficulty * 2) * ballSize) / 15;
                cpuTargetY = (cpuTargetY - errorY) + nextRandom(2 * errorY);
                velocity = rollVelocity(cpuTargetX, cpuTargetY);
            }
        } else
        {
            // Locked power maps linearly onto the marker span, with a floor of 12500. Example,
            // level 0 at power 5000: 1000 + 120000 * 5000 / 10000 = 61000.
            aimX = Math.max(12500, ((markerStart[level] - 2 * markerSpacing[level]) * 100000) / 100 + (((6 * markerSpacing[level] * 100000) / 100) * powerLocked) / 10000);
            int savedAimY = aimY;
            // Direction 5000 aims straight down the aim line; each 10000 off it shifts the aim by
            // the whole lane depth. Example: 7500 adds 6000. aimY is restored after the velocity
            // is computed, so the aim line stays where the player left it.
            aimY += ((directionLocked - 5000) * 24000) / 10000;
            if(throwType == 2)
                velocity = lobVelocity(aimX, aimY);
            else
                velocity = rollVelocity(aimX, aimY);
            aimY = savedAimY;
        }
        moving[currentBall] = true;
        velX[currentBall] = velocity[0];
        velY[currentBall] = velocity[1];
        velZ[currentBall] = velocity[2];
        // Every throw starts at the throw line, at centre depth, at launch height.
        posX[currentBall] = 0;
        posY[currentBall] = 12000;
        posZ[currentBall] = throwHeight;
        if(currentBall % 2 == 1 && playerTwoType == 2)
        {
            // The computer's throw starts already in flight.
            while(velZ[currentBall] >= 0 || posZ[currentBall] > throwHeight / 2) 
                moveBall(currentBall, false);
            return;
        }
    }

    /**
     * Builds a high throw. The upward speed is 40 * meterValue * gravity / 10000. The loop counts
     * the steps until the ball falls back to the ground from launch height. Forward and sideways
     * speeds cover lobRangePct percent of the target x and four fifths of the depth offset in two
     * thirds of those steps. Setting lobbing makes moveBall turn the landing into a roll towards
     * the aimed spot.
     */
    private int[] lobVelocity(int targetX, int targetY)
    {
        lobbing = true;
        int vz = (40 * meterValue * gravity[level]) / 10000;
        int steps = 0;
        int height = throwHeight;
        while(height > 0) 
        {
            steps++;
            height += vz;
            vz -= gravity[level];
        }
        int flightSteps = (2 * steps) / 3;
        int vx = (targetX * lobRangePct[level]) / (100 * flightSteps);
        return new int[] {
            vx, (4 * ((targetY - 12000) / flightSteps)) / 5, vz
        };
    }

    /**
     * Builds a low throw. The upward speed grows with distance as 50 + targetX / 400. The step
     * count is the rise and fall back to launch height (2 * vz / gravity) plus the steps to fall
     * from launch height to the ground. Example with launch height 4000 and gravity 8: targetX
     * 60000 gives vz 200, 50 steps, then 16 falling steps (200 + 208 + ... + 320 = 4160), so vx =
     * 60000 / 66 = 909.
     */
    private int[] rollVelocity(int targetX, int targetY)
    {
        lobbing = false;
        int vz = 50 + targetX / 400;
        int steps = (2 * vz) / gravity[level];
        int height = throwHeight;
        int fall = vz;
        while(height > 0) 
        {
            height -= fall;
            fall += gravity[level];
            steps++;
        }
        return new int[] {
            targetX / steps, (targetY - 12000) / steps, vz
        };
    }

    /**
     * Advances one object by one physics step. It tracks hole contact, then either rolls the
     * object on the ground with friction or moves it through the air under gravity, handling
     * landing, bouncing and the conversion of a lob into a roll. It clamps the object to the lane
     * and, when collide is set, resolves contacts with every other ball and the target.
     */
    private void moveBall(int ball, boolean collide)
    {
        boolean inHole = false;
        for(int i = 0; i < holeCount; i++)
            if(posX[ball] >= holeX[i] - holeWidth / 2 && posX[ball] <= holeX[i] + holeWidth / 2 && posY[ball] >= holeY[i] - holeHeight / 2
                    && posY[ball] <= holeY[i] + holeHeight / 2)
                inHole = true;

        // Hole contact is tracked even for stopped objects, which return right after; sinking
        // stops once objectCount - 3 balls are sunk.
        if(inHole && sunkCount < objectCount - 3)
        {
            if(sinkTimer[ball] == 0)
                sinkTimer[ball] = 1;
        } else
        {
            sinkTimer[ball] = 0;
        }
        if(!moving[ball])
            return;
        // rollPhase advances by the object's speed and wraps at 1000; the painters use it to pick
        // rolling frames.
        rollPhase[ball] = (rollPhase[ball] + Math.abs(velX[ball]) + Math.abs(velY[ball])) % 1000;
        if(posZ[ball] <= 0 && velZ[ball] <= 0)
        {
            posZ[ball] = 0;
            velZ[ball] = 0;
            posX[ball] += velX[ball];
            posY[ball] += velY[ball];
            int friction = rollFriction[level];
            boolean onHole = false;
            for(int i = 0; i < holeCount; i++)
                if(posX[ball] >= holeX[i] - holeWidth / 2 && posX[ball] <= holeX[i] + holeWidth / 2 && posY[ball] >= holeY[i] - holeHeight / 2
                        && posY[ball] <= holeY[i] + holeHeight / 2)
                {
                    // Holes add drag: ×3.5 on level 0, ×6 on level 1 and ×8 on level 2, while
                    // level 3 drops to 1. Once the sunk limit is reached, a hole adds no drag and
                    // instead sets the ball's forward speed to minRollSpeed so it rolls across.
                    if(level == 0)
                        friction += (5 * friction) / 2;
                    else
                    if(level == 1)
                        friction += 5 * friction;
                    else
                    if(level == 2)
                        friction += 7 * friction;
                    else
                    if(level == 3)
                        friction = 1;
                    onHole = true;
                    if(sunkCount >= objectCount - 3)
                    {
                        onHole = false;
                        friction = 0;
                        velX[ball] = minRollSpeed[level];
                    }
                }

            if(onHole)
                sinkTimer[ball] += 30;
            else
                sinkTimer[ball] = 0;
            // The target rolls against double friction.
            if(ball == jackIndex)
                friction *= 2;
            // Friction lowers each axis towards zero without overshooting. Example: velX 25 with
            // friction 10 becomes 15, 5 and then 0.
            if(velY[ball] > 0)
                velY[ball] -= Math.min(friction, velY[ball]);
            else
            if(velY[ball] < 0)
                velY[ball] += Math.min(friction, -velY[ball]);
            if(velX[ball] > 0)
                velX[ball] -= Math.min(friction, velX[ball]);
            else
            if(velX[ball] < 0)
                velX[ball] += Math.min(friction, -velX[ball]);
            if(velX[ball] == 0 && velY[ball] == 0)
                moving[ball] = false;
        } else
        {
            posX[ball] += velX[ball];
            posZ[ball] += velZ[ball];
            posY[ball] += velY[ball];
            // Gravity is applied after the move, so the first airborne step still uses the launch
            // vertical speed in full.
            velZ[ball] -= gravity[level];
            sinkTimer[ball] = 0;
            if(posZ[ball] <= 0)
            {
                posZ[ball] = 0;
                if(ball == currentBall && lobbing)
                {
                    // A lob lands and rolls on towards the aimed spot.
                    velZ[ball] = 0;
                    lobbing = false;
                    // Finds the ground speed whose friction-decelerated roll covers the remaining
                    // distance: the speed grows by the friction until the running total reaches
                    // the distance. Example: distance 100 with friction 10 gives speed 40, which
                    // then rolls 40 + 30 + 20 + 10 = 100. A target behind the landing point leaves
                    // the x speed at 0.
                    int distanceX = aimX - posX[ball];
                    if(currentBall % 2 == 1 && playerTwoType == 2)
                        distanceX = cpuTargetX - posX[ball];
                    int speedX = 0;
                    for(int covered = 0; covered < distanceX; covered += speedX)
                        speedX += rollFriction[level];

                    velX[ball] = speedX;
                    int distanceY = aimY - posY[ball];
                    if(currentBall % 2 == 1 && playerTwoType == 2)
                        distanceY = cpuTargetY - posY[ball];
                    int coveredY = 0;
                    int speedY = 0;
                    int direction = 1;
                    if(distanceY < 0)
                        direction = -1;
                    for(; Math.abs(coveredY) < Math.abs(distanceY); coveredY += speedY)
                        speedY += direction * rollFriction[level];

                    velY[ball] = speedY;
                } else
                {
                    // A ball landing in a hole on levels 0 to 2 gets velZ 0, so the landing below
                    // neither bounces nor adjusts speed. On level 3 it gets a small negative value
                    // that is below the bounce limit but non-zero, so the speed adjustment still
                    // runs.
                    for(int i = 0; i < holeCount; i++)
                        if(posX[ball] >= holeX[i] - holeWidth / 2 && posX[ball] <= holeX[i] + holeWidth / 2 && posY[ball] >= holeY[i] - holeHeight / 2
                                && posY[ball] <= holeY[i] + holeHeight / 2)
                            if(level == 3)
                                velZ[ball] = -bounceLimit[level] - 1;
                            else
                                velZ[ball] = 0;

                }
                // A hard landing bounces: velZ above bounceLimit * gravity (400 on level 0) leaves
                // dust and rebounds at bounceRestitution percent. Horizontal speed drops to
                // bounceLoss percent. Example on level 0: landing at -600 rebounds at 90, and velX
                // 800 becomes 480. posZ 1 keeps the next step airborne.
                if(Math.abs(velZ[ball]) > bounceLimit[level] * gravity[level])
                {
                    if(sprites[26] != null)
                    {
                        dustX = posX[ball];
                        dustY = posY[ball];
                        sprites[26].setFrame(0);
                    }
                    velZ[ball] = (bounceRestitution[level] * Math.abs(velZ[ball])) / 100;
                    posZ[ball] = 1;
                    if(velX[ball] != 0)
                        velX[ball] = (bounceLoss[level] * velX[ball]) / 100;
                    if(velY[ball] != 0)
                        velY[ball] = (bounceLoss[level] * velY[ball]) / 100;
                } else
                {
                    if(velZ[ball] != 0)
                    {
                        // A soft landing keeps landingKeepPct of the horizontal speed, then raises
                        // it by a quarter plus one until the combined speed reaches minRollSpeed,
                        // so a landed ball always rolls a little.
                        velX[ball] = (landingKeepPct[level] * velX[ball]) / 100;
                        velY[ball] = (landingKeepPct[level] * velY[ball]) / 100;
                        while(Math.abs(velY[ball]) + Math.abs(velX[ball]) < minRollSpeed[level]) 
                        {
                            velY[ball] = (5 * velY[ball]) / 4 + 1;
                            velX[ball] = (5 * velX[ball]) / 4 + 1;
                        }
                    }
                    velZ[ball] = 0;
                }
            }
        }
        // Depth is clamped to half a ball from either side of the lane, and the sideways speed is
        // dropped there.
        if(posY[ball] > 24000 - ballSize / 2)
        {
            posY[ball] = 24000 - ballSize / 2;
            velY[ball] = 0;
        } else
        if(posY[ball] < ballSize / 2)
        {
            posY[ball] = ballSize / 2;
            velY[ball] = 0;
        }
        // Past the last marker (markerStart + 5 * markerSpacing percent, 141000 on level 0)
        // forward speed loses extra friction each step.
        if(posX[ball] > (markerStart[level] + 5 * markerSpacing[level]) * 1000)
            velX[ball] = Math.max(0, velX[ball] - rollFriction[level]);
        if(collide)
        {
            for(int other = 0; other <= jackIndex; other++)
            {
                // Contact is tested in a box half a ball wide, halved again when the target is
                // involved, with three quarters of that reach in height. lastCollision holds the
                // last pair handled, so the same two objects are not resolved again until some
                // other pair collides.
                int reach = (2 * ballSize) / 4;
                if(other == jackIndex || ball == jackIndex)
                    reach /= 2;
                if(posX[other] + reach > posX[ball] && posX[other] - reach < posX[ball] && posY[other] + reach > posY[ball] && posY[other] - reach < posY[ball]
                        && posZ[other] + (3 * reach) / 4 > posZ[ball] && posZ[other] - (3 * reach) / 4 < posZ[ball] && other != ball
                        && (other != lastCollision[0] || ball != lastCollision[1]) && (ball != lastCollision[0] || other != lastCollision[1]))
                {
                    lastCollision[0] = other;
                    lastCollision[1] = ball;
                    if(other != jackIndex && ball != jackIndex)
                        if(Math.abs(velX[ball]) + Math.abs(velY[ball]) + Math.abs(velZ[ball]) > 2 * hitSpeed[level])
                        {
                            sparkX = (posX[ball] + posX[other]) / 2;
                            sparkY = (posY[ball] + posY[other]) / 2;
                            if(sprites[28] != null)
                                sprites[28].setFrame(0);
                        } else
                        {
                            clickX = (posX[ball] + posX[other]) / 2;
                            clickY = (posY[ball] + posY[other]) / 2;
                            if(sprites[21] != null)
                                sprites[21].setFrame(0);
                        }
                    if(ball == jackIndex)
                    {
                        // A moving target rebounds at half speed. At the end of this pass it also
                        // zeroes the other ball's speed, so the target cannot push balls.
                        velX[jackIndex] /= -2;
                        velY[jackIndex] /= -2;
                        velZ[jackIndex] /= -2;
                    }
                    // Any contact ends a lob, so it no longer turns into a roll towards the aimed
                    // spot on landing.
                    if(ball == currentBall && lobbing)
                        lobbing = false;
                    int contact = (2 * ballSize) / 4;
                    moving[other] = true;
                    // A ball dropping onto a lower ball at forward speed above 150 knocks it
                    // forward by a quarter of that speed and sideways by a third, away from the
                    // striker. The striker keeps a quarter of its vertical speed, and the struck
                    // ball is lifted to z 1.
                    if(posZ[other] < posZ[ball] && velX[ball] > 150 && other != jackIndex)
                    {
                        velX[other] += velX[ball] / 4;
                        if(posY[ball] > posY[other])
                            velY[other] -= Math.abs(velX[ball]) / 3;
                        else
                            velY[other] += Math.abs(velX[ball]) / 3;
                        velZ[ball] /= 4;
                        posZ[other] = 1;
                    } else
                    if(posZ[other] < posZ[ball] && other == jackIndex)
                        velZ[ball] = Math.min(Math.abs(velZ[ball]), 3 * gravity[level]);
                    if(other == jackIndex)
                    {
                        // A struck target takes the striker's full forward speed; the striker
                        // keeps five sixths of it.
                        velX[jackIndex] = velX[ball];
                        velX[ball] = (5 * velX[ball]) / 6;
                    } else
                    if(posX[other] <= posX[ball])
                    {
                        int transfer = (impactTransfer[level] * Math.abs(velX[ball])) / 100;
                        if(velX[ball] < 0)
                        {
                            velX[ball] = (Math.abs(posY[other] - posY[ball]) * transfer) / contact;
                            velX[ball] = Math.max(velX[ball], transfer / 5);
                            velX[ball] = -Math.min(velX[ball], (4 * transfer) / 5);
                            velX[other] -= (3 * (transfer + velX[ball])) / 2;
                        } else
                        {
                            velX[other] -= transfer / 8;
                            velX[ball] = transfer / 2;
                        }
                        posX[other] = posX[ball] - (5 * contact) / 4;
                    } else
                    if(posX[other] > posX[ball])
                    {
                        // transfer is 90% of the striker's speed. Moving into a ball ahead, the
                        // striker keeps a share in proportion to the sideways offset, between a
                        // fifth and four fifths of transfer, and the other gains 1.5 times the
                        // rest. Example: speed 1000, contact 1500 and offset 500 give a kept 300
                        // and +900 for the other ball. The other ball is then placed 5/4 of a
                        // contact ahead so the two separate.
                        int transfer = (impactTransfer[level] * Math.abs(velX[ball])) / 100;
                        if(velX[ball] >= 0)
                        {
                            velX[ball] = (Math.abs(posY[other] - posY[ball]) * transfer) / contact;
                            velX[ball] = Math.max(velX[ball], transfer / 5);
                            velX[ball] = Math.min(velX[ball], (4 * transfer) / 5);
                            velX[other] += (3 * (transfer - velX[ball])) / 2;
                        } else
                        {
                            velX[other] += transfer / 8;
                            velX[ball] = -transfer / 2;
                        }
                        posX[other] = posX[ball] + (5 * contact) / 4;
                    }
                    if(other == jackIndex)
                    {
                        // The target is pushed sideways away from the striker at no less than
                        // twice hitSpeed (300). When the push goes the same way the striker is
                        // moving, the striker keeps a quarter of its sideways speed.
                        if(velY[ball] >= 0 && posY[jackIndex] > posY[ball])
                        {
                            velY[jackIndex] = Math.max(velY[ball], 2 * hitSpeed[level]);
                            velY[ball] = (1 * velY[ball]) / 4;
                        } else
                        if(velY[ball] >= 0 && posY[jackIndex] <= posY[ball])
                            velY[jackIndex] = Math.min(-velY[ball], -2 * hitSpeed[level]);
                        else
                        if(velY[ball] < 0 && posY[jackIndex] < posY[ball])
                        {
                            velY[jackIndex] = Math.min(velY[ball], -2 * hitSpeed[level]);
                            velY[ball] = (1 * velY[ball]) / 4;
                        } else
                        if(velY[ball] < 0 && posY[jackIndex] >= posY[ball])
                            velY[jackIndex] = Math.max(-velY[ball], 2 * hitSpeed[level]);
                    } else
                    if(posY[other] <= posY[ball])
                    {
                        int transfer = (impactTransfer[level] * Math.abs(velX[ball])) / 100;
                        int push = (-1 * Math.max(posY[ball] - posY[other], contact / 5) * transfer) / ((2 * contact) / 3);
                        if(velY[ball] > 0)
                        {
                            int delta = push - velY[ball] / 4;
                            velY[other] += delta;
                        } else
                        {
                            int delta = push + velY[ball];
                            velY[other] += delta;
                            velY[ball] /= 3;
                        }
                    } else
                    if(posY[other] > posY[ball])
                    {
                        int transfer = (impactTransfer[level] * Math.abs(velX[ball])) / 100;
                        // Sideways push grows with the offset (at least a fifth of a contact),
                        // scaled by transfer over two thirds of a contact. Example: offset 500,
                        // transfer 900 and contact 1500 give 500 * 900 / 1000 = 450.
                        int push = (Math.max(posY[other] - posY[ball], contact / 5) * transfer) / ((2 * contact) / 3);
                        if(velY[other] >= 0)
                        {
                            int delta = push + velY[ball];
                            velY[other] += delta;
                            velY[ball] /= 3;
                        } else
                        {
                            int delta = push - velY[ball] / 4;
                            velY[other] += delta;
                        }
                    }
                    if(moving[other])
                    {
                        int minFactor = 2;
                        if(posZ[other] <= 0 && velZ[other] <= 0)
                            minFactor = 3;
                        // A struck ball is raised to at least 225 combined speed on the ground, or
                        // 150 in the air, and its forward speed is then capped at ±600 (four times
                        // hitSpeed).
                        while(other != jackIndex && Math.abs(velY[other]) + Math.abs(velX[other]) < (minFactor * hitSpeed[level]) / 2) 
                        {
                            velY[other] = (5 * velY[other]) / 4 + 1;
                            velX[other] = (5 * velX[other]) / 4 + 1;
                        }
                        if(velX[other] > 4 * hitSpeed[level])
                            velX[other] = 4 * hitSpeed[level];
                        else
                        if(velX[other] < -4 * hitSpeed[level])
                            velX[other] = -4 * hitSpeed[level];
                    }
                    if(ball == jackIndex)
                    {
                        velY[other] = 0;
                        velX[other] = 0;
                    }
                }
            }

        }
    }

    /**
     * Eases the camera's x towards targetX, one step per tick, and sets cameraLift when focusY (a
     * screen y) lies in the top quarter of the screen. With clamp set, the camera is held within a
     * third of a view of its target.
     */
    private void moveCamera(int targetX, boolean clamp, int focusY)
    {
        int threshold = (1 * screenHeight) / 4;
        if(focusY < threshold)
        {
            // Lift is two thirds of how far focusY is above the quarter line, but at least enough
            // to keep the focus 10 px below the top. Example: height 320 puts the line at 80, and
            // focusY 20 gives lift 40.
            cameraLift = (2 * (threshold - focusY)) / 3;
            if(focusY + cameraLift < 10)
                cameraLift = 10 - focusY;
        } else
        {
            cameraLift = 0;
        }
        if(targetX == posX[cameraIndex])
        {
            velX[cameraIndex] = 0;
            return;
        }
        // Each tick changes the camera's speed by at most 50 towards the remaining distance and
        // sets it to that distance when the next move would reach or pass it, so the camera lands
        // exactly on target. The speed is also limited to ±1000 per tick.
        for(int i = 0; i < ticks; i++)
        {
            int distance;
            if((distance = targetX - posX[cameraIndex]) >= 0)
            {
                if(distance > velX[cameraIndex])
                    velX[cameraIndex] += Math.min(50, distance - velX[cameraIndex]);
                else
                if(distance <= velX[cameraIndex])
                    velX[cameraIndex] = distance;
            } else
            if(distance < velX[cameraIndex])
                velX[cameraIndex] -= Math.min(50, velX[cameraIndex] - distance);
            else
            if(distance >= velX[cameraIndex])
                velX[cameraIndex] = distance;
            velX[cameraIndex] = Math.max(-1000, velX[cameraIndex]);
            velX[cameraIndex] = Math.min(1000, velX[cameraIndex]);
            posX[cameraIndex] += velX[cameraIndex];
        }

        if(clamp)
        {
            if(targetX > posX[cameraIndex])
            {
                posX[cameraIndex] = Math.max(targetX - viewWidth / 3, posX[cameraIndex]);
                return;
            }
            if(targetX < posX[cameraIndex])
                posX[cameraIndex] = Math.min(targetX + viewWidth / 3, posX[cameraIndex]);
        }
    }

    // Linear congruential generator; returns a value in [0, range).
    public final int nextRandom(int range)
    {
        // Multiplier and increment are the same constant. The result takes the low 16 bits times
        // range, shifted right by 16. Example: range 4 with low bits 49152 gives 196608 >>> 16 =
        // 3.
        randomSeed = -1644122275 * randomSeed - 1644122275;
        return range * (randomSeed & 0xffff) >>> 16;
    }

    /**
     * Seeded from the clock each time loading begins, so intro length, target launch and computer
     * errors differ between matches.
     */
    private void seedRandom()
    {
        randomSeed = (int)System.currentTimeMillis();
    }

    /**
     * Converts world depth and height to a screen y. Depth counts at half the scale of height:
     * (worldY / 2 + 2 * height) / worldScale pixels above the groundOffset line. Objects in the
     * air get the full camera lift, while ground-level objects get half, matching the ground layer
     * in paintBackground. Example: scale 200 and depth 12000 on the ground give 30 px above the
     * line.
     */
    private int screenY(int worldY, int height)
    {
        int lift = Math.max(0, height);
        return screenHeight - groundOffset - (worldY / 2 + (200 * lift) / 100) / worldScale + (lift > 0 ? cameraLift : cameraLift / 2);
    }

    /**
     * Screen x relative to the view's left edge; the camera is the view's centre. Example: camera
     * 50000, viewWidth 48000 and scale 200 put world x 50000 at 120 px.
     */
    private int screenX(int worldX)
    {
        return (worldX - (posX[cameraIndex] - viewWidth / 2)) / worldScale;
    }

    /**
     * Opens tutorial hint step by loading its text into hintBox and restarting the hint timer,
     * which pauses play in update. Steps other than 9 are shown only while both scores are still
     * zero. The id table is indexed by step, so step must be 1 to 10.
     */
    private void showTutorial(int step)
    {
        if(step != 9 && (scoreOne != 0 || scoreTwo != 0))
            return;
        int textIds[] = {
            -1, 186, 189, 188, 187, 190, 191, 192, 193, 194, 
            195
        };
        FormList.requestScrollReset();
        tutorialStep = step;
        hintBox.clearItem(0);
        hintBox.setFrameStyle(FormList.FRAME_IMAGE_HOLLOW);
        hintBox.setForeColor(16777215, 16777215);
        hintBox.normalColor = 0;
        hintBox.setItem(0, 1, KeyInput.getText(textIds[step]), null, -1);
        hintBox.layout((3 * screenWidth) / 4, (3 * screenHeight) / 4);
        tutorialTimer = 0;
        updateCommands();
    }

    /**
     * Fills resultBox with the result screen: a title only when team two is the computer, the
     * winner's badge, the score line and the bonus line. A tie shows team two's badge. The bonus
     * shows both teams' totals only when team two is human.
     */
    private void showResults()
    {
        resultBox.clearItem(0);
        resultBox.clearItem(1);
        resultBox.setFrameStyle(FormList.FRAME_IMAGE);
        resultBox.setFonts(textFont, hudFont, hudFont);
        resultBox.normalColor = 0;
        String title = "";
        if(playerTwoType == 2)
        {
            title = KeyInput.getText(196);
            if(scoreOne < scoreTwo)
                title = KeyInput.getText(197);
        }
        resultBox.setTitle(title, null, 1);
        if(scoreOne > scoreTwo)
            resultBox.setItemWithView(0, 1, null, sprites[17], -1);
        else
            resultBox.setItemWithView(0, 1, null, sprites[18], -1);
        // The Java literal "\\n" appends a backslash and the letter n, not a newline, between the
        // score and the bonus line.
        String scoreLine = new StringBuffer().append(scoreOne).append(" - ").append(scoreTwo).append("\\n").toString();
        String bonus = new StringBuffer().append(bonusOne).append("").toString();
        if(playerTwoType != 2)
            bonus = new StringBuffer().append(bonus).append(" - ").append(bonusTwo).toString();
        String bonusLine = KeyInput.format(KeyInput.getText(201), new String[] {
            bonus
        });
        String text = new StringBuffer().append(scoreLine).append(bonusLine).toString();
        resultBox.setItem(1, 1, text, null, -1);
        resultBox.layout(screenWidth, screenHeight);
        updateCommands();
    }

    /**
     * Fills resultBox with the single-message end screen at three-quarter size; handleKey then
     * waits for command 2, command 7 or action 53.
     */
    private void showEndScreen()
    {
        resultBox.clearItem(0);
        resultBox.clearItem(1);
        resultBox.setTitle(null, null, 0);
        resultBox.setFrameStyle(FormList.FRAME_IMAGE_HOLLOW);
        resultBox.setForeColor(16777215, 16777215);
        resultBox.normalColor = 0;
        resultBox.setFonts(textFont, titleFont, titleFont);
        resultBox.setItem(1, 1, KeyInput.getText(229), null, -1);
        resultBox.layout((3 * screenWidth) / 4, (3 * screenHeight) / 4);
        updateCommands();
    }

    /**
     * Turns on the digit shortcuts in handleKey that change scores or jump to the results.
     */
    public final void enableDebugKeys()
    {
        debugKeys = true;
    }

    private int screenWidth = 0;
    private int screenHeight = 0;
    public boolean started;
    /**
     * Match state read by update, paint and handleKey: -1 before loading, 0 loading, 6 round
     * setup, 11 intro, 1 and 2 target travel, 3 aiming, 4 computer throw, 8 power meter, 9
     * direction meter, 5 rolling, 7 scoring, 10 round end, 12 results, 13 end screen.
     */
    private int state = -1;
    /**
     * Returned by update: 1 after command 9, 2 to leave from the results or end screen, 3 once
     * when play is ready, 4 to replay from round setup.
     */
    private int subState = 0;
    private int loadIndex = 0;
    private int stepCount = 0;
    /**
     * viewWidth and worldScale start at 1 so divisions by them are defined before setupRound sets
     * real values.
     */
    private int viewWidth = 1;
    private int meterSpeed = 0;
    private int targetScore = 0;
    /**
     * Tables below have one entry per level, 0 to 3, indexed by level.
     */
    private final int landingKeepPct[] = {
        100, 100, 100, 50
    };
    private final int meterBaseSpeed[] = {
        5, 6, 7, 8
    };
    private final int gravity[] = {
        8, 8, 8, 8
    };
    private final int bounceLimit[] = {
        50, 50, 50, 200
    };
    private final int bounceRestitution[] = {
        15, 22, 15, 5
    };
    private final int bounceLoss[] = {
        60, 60, 60, 30
    };
    private final int impactTransfer[] = {
        90, 90, 90, 90
    };
    private final int lobRangePct[] = {
        85, 105, 90, 110
    };
    /**
     * Round wins needed, read into targetScore by start.
     */
    public final int winTargets[] = {
        4, 3, 4, 3
    };
    /**
     * Balls per match, half to each team; this count sets jackIndex, cameraIndex and objectCount.
     */
    public final int ballCounts[] = {
        8, 6, 8, 6
    };
    private final int rollFriction[] = {
        10, 8, 5, 12
    };
    private final int jackStartX[] = {
        33, 30, 30, 35
    };
    /**
     * Markers and the overview strip are placed in percent of a 100000-unit course, starting here
     * and spaced by markerSpacing.
     */
    private final int markerStart[] = {
        41, 41, 41, 41
    };
    private final int markerSpacing[] = {
        20, 25, 35, 20
    };
    private final int aiErrorX[] = {
        37, 25, 21, 18
    };
    private final int aiErrorY[] = {
        37, 25, 21, 18
    };
    private final int aiHitChance[] = {
        55, 60, 65, 40
    };
    private final int aiShortPct[] = {
        73, 65, 60, 85
    };
    /**
     * Lowest combined speed for a ball after a soft landing; also the speed given to balls rolling
     * across a hole once the sunk limit is reached.
     */
    private final int minRollSpeed[] = {
        100, 100, 100, 50
    };
    private final int hitSpeed[] = {
        150, 150, 150, 150
    };
    private int level = -1;
    private int difficulty = 0;
    private int playerOneType = -1;
    private int playerTwoType = -1;
    private String playerOneName = "";
    private String playerTwoName = "";
    private boolean firstTeamTurn = true;
    private int blinkTimer = 0;
    private int phaseTimer = 0;
    private int ambientTimer = 0;
    /**
     * World height at which throws start, recomputed in setupRound from sprite data.
     */
    public int throwHeight = 10000;
    public int groundOffset = 0;
    private int worldScale = 1;
    private int ballSize = 3000;
    private int jackIndex = 6;
    private int cameraIndex = 7;
    private int objectCount = 8;
    /**
     * One row per ball holding the ball index and its scaled squared distance to the target,
     * sorted nearest first by rankBalls.
     */
    private int ranking[][];
    private int scoreOne = 0;
    private int scoreTwo = 0;
    private int bonusOne = 0;
    private int bonusTwo = 0;
    private int introTimer = 0;
    private int introFrame = 0;
    private int introFrames = 0;
    private int posX[];
    private int posY[];
    private int posZ[];
    private int velX[];
    private int velY[];
    private int velZ[];
    private int rollPhase[];
    private boolean moving[];
    private boolean scoring[];
    private int drawOrder[];
    /**
     * Index of the ball being thrown, or jackIndex briefly when no ball is left in the round.
     */
    private int currentBall = 0;
    private int dustX;
    private int dustY;
    private int sparkX;
    private int sparkY;
    private int clickX;
    private int clickY;
    private int aimX = 0;
    private int aimY = 0;
    private int cpuTargetX = 0;
    private int cpuTargetY = 0;
    private int throwType = 1;
    private int aimAction = 0;
    /**
     * Shared meter value: 0 to 10000 while charging power, 0 to 20000 while sweeping direction,
     * -10000 to 10000 during the wind-up, and -10000 up to 0 during the follow-through.
     */
    private int meterValue = 0;
    private int meterBoost = 0;
    /**
     * -1 until locked; then the locked power, 0 to 10000, read by paintMeter and throwBall.
     */
    private int powerLocked = -1;
    /**
     * -1 until locked; then the folded direction, 0 to 10000, with 5000 meaning straight down the
     * aim line.
     */
    private int directionLocked = -1;
    private boolean charging = false;
    private boolean keepScores = false;
    private boolean lobbing = false;
    /**
     * Index of the thrower sprite to draw: 11 to 13 for team one and 14 to 16 for team two, or -1
     * to choose on the next draw.
     */
    private int throwerSprite = -1;
    /**
     * Pixels of upward camera lift set by moveCamera; screenY and paintBackground both add it.
     */
    private int cameraLift = 0;
    private Sprite sprites[];
    private FormList hintBox;
    private FormList resultBox = new FormList();
    public boolean tutorialMode = false;
    private int tutorialStep = 0;
    private int tutorialTimer = 0;
    private int pointsValue[];
    private int pointsX[];
    private int pointsY[];
    private int pointsTimer[];
    private boolean resumePending = false;
    private BitmapFont textFont;
    private BitmapFont titleFont;
    private BitmapFont hudFont;
    private boolean debugKeys;
    private int holeCount;
    private int holeX[];
    private int holeY[];
    private int holeWidth;
    private int holeHeight;
    private int sinkTimer[];
    private int sunkCount;
    private int commentTimer;
    private String comments[];
    private String commentText;
    public boolean soundOn;
    /**
     * MIDP constants 0, 0 and 8 select the system face, plain style and small size.
     */
    public Font font = Font.getFont(0, 0, 8);
    private int timeRemainder = 0;
    private int ticks = 0;
    /**
     * Holds key codes, with -98765 as the empty marker once resetRound has run; keyTypeQueue holds
     * the matching event types.
     */
    private int keyQueue[] = new int[4];
    private int keyTypeQueue[] = new int[4];
    /**
     * The last pair that collided, so that moveBall does not resolve the same contact on
     * consecutive steps.
     */
    private int lastCollision[] = {
        -1, -1
    };
    private int randomSeed = 0;
}
