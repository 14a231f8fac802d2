package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Player
    implements Scrollable
{

    public boolean matched[];
    public boolean sequencePresent[];
    public MahjongCanvas board;
    public int discardCandidates[];
    public short scores[];
    public short taken[];
    public short leftovers[];
    public short groupTiles[];
    public short groupTo[];
    public short groupFrom[];
    /**
     * 0 is undecided, 1 run, 2 triplet, 5 pair, -1 unused.
     */
    public short groupKind[];
    public short savedHand[];
    /**
     * Slots 0 to meldCount*3-1 hold melds. The rest are concealed and sorted, and slot 13 takes
     * the drawn or called tile. -1 marks an empty slot.
     */
    public short hand[];
    public short tileLimits[];
    public short segmentCounts[];
    public short segmentTiles[];
    public boolean savedMatched[];
    public short sortedTiles[];
    public short ponTiles[];
    public short ponKinds[];
    public short workTiles[];
    public short testHand[];
    public short meldValues[];
    /**
     * 1 is a run, 2 a triplet, and 3 and 4 are four-tile melds. Slot 4 holds the pair during
     * scoring.
     */
    public short meldKinds[];
    public byte tileCounts[];
    public short leftTiles[];
    public short allTiles[];
    public short waitTiles[];
    public boolean autoPlay;
    public boolean calledThisTurn;
    public boolean afterKong;
    public boolean readyHand;
    public boolean canCall;
    public boolean isSpecial;
    public int targetTile;
    public int tilesDrawn;
    public int resultFlags;
    public int turnCount;
    public int callLevel;
    public int winIndex;
    public int level;
    public int playerIndex;
    public int maxTime;
    public int callTurn;
    public int elapsed;
    public int candidateCount;
    public int selectedIndex;
    public int statusFlags;
    public int maxSeatLevel;
    public int maxTileLimit;
    public int takenCount;
    public int leftoverCount;
    public int patternId;
    public int ponCount;
    public int discardIndex = -1;
    public int swapCount;
    public int meldCount;
    public int threshold;
    public int leftCount;
    public int handSize;
    public short handPattern;
    public short pendingDiscard;
    public int waitCount;

    public Player(MahjongCanvas mahjongcanvas, int i, boolean flag)
    {
        targetTile = 0;
        playerIndex = 0;
        maxTime = 0;
        elapsed = 0;
        tilesDrawn = 0;
        level = 0;
        leftoverCount = 0;
        takenCount = 0;
        leftCount = 0;
        swapCount = 0;
        scores = null;
        board = mahjongcanvas;
        playerIndex = i;
        autoPlay = flag;
        initArrays();
    }

    /**
     * Keeps the highest of bits 8, 4, 2, 1, so resultFlags 6 gives 4.
     */
    public final void computeCallLevel()
    {
        if(resultFlags >= 8)
        {
            callLevel = 8;
            return;
        }
        if(resultFlags >= 4)
        {
            callLevel = 4;
            return;
        }
        if(resultFlags >= 2)
        {
            callLevel = 2;
            return;
        }
        if(resultFlags >= 1)
        {
            callLevel = 1;
            return;
        }
        callLevel = 0;
    }

    /**
     * Runs only before a declaration and with kong melds or none. findDiscardIndex(true) also sets
     * this seat's waitTiles.
     */
    public final boolean checkCanCall()
    {
        canCall = false;
        readyHand = false;
        if(callTurn < 0 && isAllKongs())
        {
            discardIndex = findDiscardIndex(true);
            targetTile = -1;
            if(discardIndex != -1)
            {
                targetTile = hand[discardIndex];
                if(isValidWin())
                {
                    canCall = true;
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Returns the hand index to discard. Once ready is declared (callTurn set), index 13, the
     * drawn tile, is always discarded.
     */
    public final int chooseDiscard()
    {
        if(callTurn >= 0)
        {
            discardIndex = 13;
            return discardIndex;
        }
        // Declaring needs only kong melds (or none) and canCall from checkCanCall.
        readyHand = isAllKongs() ? canCall : false;
        if(readyHand)
        {
            discardIndex = indexOfTile(targetTile, hand, meldCount * 3, 14 - meldCount * 3);
            if(discardIndex < 0)
                discardIndex = 13;
            return discardIndex;
        }
        afterKong = false;
        discardIndex = chooseRandomCandidate();
        boolean flag = false;
        int k = 0;
        // avoid discarding a tile another ready seat is waiting on
        while(discardIndex >= 0 && !flag)
        {
            flag = true;
            int j = -1;
            for(int l = 0; l < 2; l++)
            {
                // Only seats 0 and 1 are checked. A seat counts as ready when bit 0 of its
                // statusFlags is set.
                if(l == playerIndex || (board.seats[l].statusFlags & 1) == 0 || !board.seats[l].isWaitTile(hand[discardIndex]))
                    continue;
                flag = false;
                j = l;
                break;
            }

            if(flag)
                continue;
            discardIndex = -1;
            // k carries over between passes, so no leftTiles entry is tried twice.
            for(; k < leftCount; k++)
            {
                if(board.seats[j].isWaitTile(leftTiles[k]))
                    continue;
                discardIndex = indexOfTile(leftTiles[k], hand, meldCount * 3, 14 - meldCount * 3);
                break;
            }

        }
        // If no left tile is free of waits, any concealed tile not waited on is taken.
        if(discardIndex < 0)
        {
            int i1 = meldCount * 3;
            discardIndex = board.randomInt(14 - i1) + i1;
            boolean flag1 = false;
            while(discardIndex >= 0 && !flag1)
            {
                flag1 = true;
                int k1 = -1;
                for(int l1 = 0; l1 < 2; l1++)
                {
                    if(l1 == playerIndex || (board.seats[l1].statusFlags & 1) == 0 || !board.seats[l1].isWaitTile(hand[discardIndex]))
                        continue;
                    flag1 = false;
                    k1 = l1;
                    break;
                }

                if(flag1)
                    continue;
                discardIndex = -1;
                for(; i1 < 14; i1++)
                {
                    if(board.seats[k1].isWaitTile(hand[i1]))
                        continue;
                    discardIndex = i1;
                    break;
                }

            }
        }
        // As a last resort a random concealed tile is taken, waits or not.
        if(discardIndex < 0)
        {
            int j1 = meldCount * 3;
            discardIndex = board.randomInt(14 - j1) + j1;
        }
        return discardIndex;
    }

    /**
     * l moves from itemLevels at elapsed 0 to itemWeights at maxTime. With 80 and 20,
     * maxTime 100 and elapsed 25, l = 60*75/100 + 20 = 65. maxTime must not be 0, and level must
     * be at least 2.
     */
    public final int chooseCallType(boolean flag)
    {
        int j = level - 2;
        byte b1 = MahjongCanvas.itemLevels[j];
        byte b2 = MahjongCanvas.itemWeights[j];
        int l;
        if((l = ((b1 - b2) * (((maxTime - elapsed) * 100) / maxTime)) / 100 + b2) < b2)
            l = b2;
        if(threshold >= l)
            return -1;
        int i1 = computeThreshold();
        int j1 = board.randomInt(100);
        Player player = board.seats[1 - playerIndex];
        // Each option needs its bit in itemMasks and a random roll under computeThreshold.
        // Options 2, 0, 1 and 5 also need their tileCounts slot at zero.
        if((MahjongCanvas.itemMasks[j] & 0x10) != 0 && turnCount == 0 && playerIndex == board.dealer && j1 < i1)
            return 4;
        if((MahjongCanvas.itemMasks[j] & 8) != 0 && turnCount >= 3 && j1 < i1 && callTurn < 0 && !flag)
            return 3;
        if((MahjongCanvas.itemMasks[j] & 4) != 0 && tileCounts[2] == 0 && (player.callTurn >= 0 || turnCount == 0) && j1 < i1)
            return 2;
        if((MahjongCanvas.itemMasks[j] & 1) != 0 && tileCounts[0] == 0 && (player.callTurn == player.turnCount || turnCount == 0) && j1 < i1)
            return 0;
        if((MahjongCanvas.itemMasks[j] & 2) != 0 && tileCounts[1] == 0 && (callTurn >= 0 || canCall) && j1 < i1)
            return 1;
        if((MahjongCanvas.itemMasks[j] & 0x20) != 0 && tileCounts[5] == 0 && (callTurn >= 0 || canCall) && j1 < i1)
            return 5;
        return -1;
    }

    /**
     * Sets fill slots 0–3. After four sets only a pair is taken, and a second pair overwrites slot
     * 4.
     */
    private boolean addPon(int i, int tile)
    {
        if(ponCount >= 5)
            return false;
        if(ponCount == 4 && i != 5)
            return false;
        // the pair is always kept in the last slot
        if(i == 5)
        {
            ponKinds[4] = (short)i;
            ponTiles[4] = (short)tile;
        } else
        {
            ponKinds[ponCount] = (short)i;
            ponTiles[ponCount] = (short)tile;
            ponCount++;
        }
        return true;
    }

    /**
     * Refuses a pair (kind 5) or a fifth meld. Writes the meld's three tiles to the front slots; a
     * run steps up by one.
     */
    private boolean addMeld(int i, int tile)
    {
        if(meldCount >= 4)
            return false;
        if(i == 5)
            return false;
        meldKinds[meldCount] = (short)i;
        meldValues[meldCount] = (short)tile;
        for(int j = meldCount * 3; j <= meldCount * 3 + 2; j++)
        {
            hand[j] = (short)tile;
            if(i == 1)
                tile++;
        }

        meldCount++;
        return true;
    }

    /**
     * Matches the first i tiles against the five planned groups in groupKind/groupTiles. With flag
     * set it rebuilds taken (tiles that already fit), leftovers (tiles the groups still lack) and
     * leftTiles (tiles no group uses). With flag clear only matched changes.
     */
    public final void evaluateGroups(int i, boolean flag)
    {
        if(flag)
        {
            leftoverCount = 0;
            takenCount = 0;
        }
        for(int j = 0; j < i; j++)
            workTiles[j] = hand[j];

        int k = meldCount * 3;
        int l = i - k;
        if(!isSpecial)
        {
            // Groups already covered by a called meld are marked, and that meld's three slots are
            // blanked.
            for(int j = 0; j < 5; j++)
            {
                matched[j] = false;
                for(int i1 = 0; i1 < meldCount; i1++)
                    if(meldValues[i1] == groupTiles[j] && meldKinds[i1] == groupKind[j])
                    {
                        matched[j] = true;
                        workTiles[i1 * 3] = -1;
                        workTiles[i1 * 3 + 1] = -1;
                        workTiles[i1 * 3 + 2] = -1;
                    }

            }

            // pairs first, then sequences, then triplets
            for(int j1 = 0; j1 < 3; j1++)
            {
                int k1 = 5;
                switch(j1)
                {
                default:
                    break;

                case 0:
                    k1 = 5;
                    break;

                case 1:
                    k1 = 1;
                    break;

                case 2:
                    k1 = 2;
                    break;
                }
                for(int l1 = 0; l1 < 5; l1++)
                {
                    if(matched[l1] || groupKind[l1] != k1)
                        continue;
                    int i2 = -1;
                    int j2 = -1;
                    int k2 = -1;
                    switch(groupKind[l1])
                    {
                    default:
                        break;

                    case 1:
                        i2 = indexOfTile(groupTiles[l1], workTiles, k, l);
                        j2 = indexOfTile(groupTiles[l1] + 1, workTiles, k, l);
                        k2 = indexOfTile(groupTiles[l1] + 2, workTiles, k, l);
                        if(i2 >= 0 && j2 >= 0 && k2 >= 0)
                        {
                            workTiles[i2] = -1;
                            workTiles[j2] = -1;
                            workTiles[k2] = -1;
                            matched[l1] = true;
                        }
                        break;

                    case 2:
                        if((i2 = indexOfTile(groupTiles[l1], workTiles, k, l)) >= 0)
                        {
                            workTiles[i2] = -1;
                            j2 = indexOfTile(groupTiles[l1], workTiles, k, l);
                        }
                        if(j2 >= 0)
                        {
                            workTiles[j2] = -1;
                            k2 = indexOfTile(groupTiles[l1], workTiles, k, l);
                        }
                        if(k2 >= 0)
                        {
                            workTiles[k2] = -1;
                            matched[l1] = true;
                        }
                        break;

                    case 5:
                        if((i2 = indexOfTile(groupTiles[l1], workTiles, k, l)) >= 0)
                        {
                            workTiles[i2] = -1;
                            j2 = indexOfTile(groupTiles[l1], workTiles, k, l);
                        }
                        if(j2 >= 0)
                        {
                            workTiles[j2] = -1;
                            matched[l1] = true;
                        }
                        break;
                    }
                    // A partial triplet or pair gives back the tiles it took, so a later group can
                    // still use them. Runs only claim tiles when all three are found.
                    if(!matched[l1] && (groupKind[l1] == 2 || groupKind[l1] == 5))
                    {
                        if(i2 >= 0)
                            workTiles[i2] = groupTiles[l1];
                        if(j2 >= 0)
                            workTiles[j2] = groupTiles[l1];
                        if(k2 >= 0)
                            workTiles[k2] = groupTiles[l1];
                    }
                }

            }

            // Unmatched groups take whatever tiles they find. A pair needs 2 tiles, others 3. A
            // run steps up from its start: start 4 wants 4, 5, 6.
            for(int k1 = 0; k1 < 5; k1++)
                if(!matched[k1])
                {
                    short word0 = groupTiles[k1];
                    for(int i1 = 0; i1 < (groupKind[k1] != 5 ? 3 : 2); i1++)
                    {
                        int j3;
                        if((j3 = indexOfTile(word0, workTiles, k, l)) >= 0)
                        {
                            workTiles[j3] = -1;
                            if(flag)
                                taken[takenCount++] = word0;
                        } else
                        if(flag)
                            leftovers[leftoverCount++] = word0;
                        if(groupKind[k1] == 1)
                            word0++;
                    }

                }

        } else
        if(flag && meldCount == 0)
        {
            short aword0[] = null;
            switch(handPattern)
            {
            default:
                break;

            case 6:
                aword0 = Scrollable.terminalTiles;
                break;

            case 9:
                aword0 = savedHand;
                break;

            case 27:
                int l1 = 0;
                while(l1 < i - 1)
                    if(hand[l1] == hand[l1 + 1])
                    {
                        taken[takenCount] = taken[takenCount + 1] = hand[l1];
                        workTiles[l1 + 1] = -1;
                        workTiles[l1] = -1;
                        takenCount += 2;
                        l1 += 2;
                    } else
                    {
                        leftovers[leftoverCount++] = hand[l1++];
                    }

                if(l1 < i)
                    leftovers[leftoverCount++] = workTiles[i - 1];
                break;
            }
            // Both the hand and the target list must be ascending for this merge to work.
            if(aword0 != null)
            {
                int j1 = 0;
                int k4 = 0;
                while(k4 < i && j1 < aword0.length)
                    if(hand[k4] == aword0[j1])
                    {
                        taken[takenCount++] = hand[k4];
                        workTiles[k4] = -1;
                        k4++;
                        j1++;
                    } else
                    if(hand[k4] > aword0[j1])
                        j1++;
                    else
                        leftovers[leftoverCount++] = hand[k4++];

                for(; k4 < i; k4++)
                    leftovers[leftoverCount++] = hand[k4];

            }
        }
        // leftTiles must be built before checkHand, which overwrites workTiles through checkMelds.
        if(flag)
        {
            leftCount = 0;
            for(int l2 = 0; l2 < i; l2++)
                if(workTiles[l2] != -1)
                    leftTiles[leftCount++] = workTiles[l2];

            if(i != 14)
                checkHand(hand, k, l, true);
            return;
        }
    }

    public final boolean dealHand()
    {
        boolean flag = true;
        for(int i = 0; i < 14; i++)
            hand[i] = savedHand[i];

        int j = 14;
        leftoverCount = 0;
        // A seat that is not dealer returns one tile and keeps 13. If returning fails, no
        // swaps happen.
        if(board.dealer != playerIndex)
        {
            int k = board.randomInt(14);
            if(flag = board.addPoolTile(hand[k]))
            {
                addLeftover(hand[k]);
                removeTile(k, true);
            }
            j--;
            if(patternId == 21)
                swapCount = 0;
        }
        if(flag)
        {
            // replace random tiles with fresh draws
            for(int l = 0; l < swapCount; l++)
            {
                int i1 = board.randomInt(j);
                short word0 = board.drawPoolTile(-1);
                board.addPoolTile(hand[i1]);
                addLeftover(hand[i1]);
                hand[i1] = word0;
            }

            board.shuffle(hand, 0, j);
            return flag;
        }
        return flag;
    }

    public final void computeSizeBounds()
    {
        maxTileLimit = 6;
        maxSeatLevel = 9;
        if(autoPlay && elapsed < maxTime)
        {
            // With maxTime 100, elapsed 0 gives 4 and 7, elapsed 50 gives 5 and 8, and elapsed 99
            // gives 6 and 9.
            maxTileLimit = 6 - (2 * (maxTime - elapsed)) / maxTime;
            maxSeatLevel = 9 - (2 * (maxTime - elapsed)) / maxTime;
        }
        if(maxTileLimit < 4)
            maxTileLimit = 4;
        if(maxTileLimit > 6)
            maxTileLimit = 6;
        if(maxSeatLevel < 7)
            maxSeatLevel = 7;
        if(maxSeatLevel > 9)
            maxSeatLevel = 9;
    }

    /**
     * Fills scores[0..41]. addScore slots get a multiplier, slots 39 and 40 get raw counts, and
     * slot 41 is 1 only when nothing else scored.
     */
    private int scoreHand(boolean flag)
    {
        for(int i = 0; i < 42; i++)
            scores[i] = 0;

        // the winning tile came from this seat's own draw
        boolean flag1 = board.activeSeat == playerIndex && !calledThisTurn;
        if(meldCount == 0 && turnCount == 0)
        {
            if(flag1)
                addScore(playerIndex == board.dealer ? 0 : 2);
            else
                addScore(1);
        }
        if(flag1)
            addScore(38);
        if(callTurn >= 0)
        {
            if(board.dealer == playerIndex && callTurn == 0 && meldCount == 0)
                addScore(21);
            else
                addScore(36);
            if(turnCount == callTurn + 1)
                addScore(37);
        }
        if(turnCount >= 29)
            addScore(flag1 ? 33 : 34);
        boolean flag4 = false;
        boolean flag6 = true;
        for(int j = 0; j < 14; j++)
            workTiles[j] = hand[j];

        sortTiles(workTiles, 0, 14);
        // seven pairs check
        boolean flag3 = meldCount == 0;
        for(int j1 = 0; j1 < 14 && flag3; j1 += 2)
            if(workTiles[j1] != workTiles[j1 + 1])
                flag3 = false;

        if(!flag3)
        {
            // Each tile uses one unused terminalTiles entry, with one extra copy allowed (k1). Any
            // other tile clears flag6.
            int ai[] = new int[Scrollable.terminalTiles.length];
            for(int i1 = 0; i1 < Scrollable.terminalTiles.length; i1++)
                ai[i1] = Scrollable.terminalTiles[i1];

            int k1 = 0;
            for(int i2 = 0; i2 < 14 && flag6; i2++)
            {
                boolean flag7 = false;
                for(int j2 = 0; j2 < ai.length; j2++)
                    if(workTiles[i2] == ai[j2])
                    {
                        flag7 = true;
                        ai[j2] = -1;
                        break;
                    }

                if(!flag7)
                    if(k1 == 0)
                    {
                        boolean flag8 = false;
                        for(int k2 = 0; k2 < Scrollable.terminalTiles.length; k2++)
                            if(workTiles[i2] == Scrollable.terminalTiles[k2])
                            {
                                flag8 = true;
                                k1++;
                                break;
                            }

                        if(!flag8)
                            flag6 = false;
                    } else
                    {
                        flag6 = false;
                    }
            }

            if(flag6)
            {
                addScore(6);
                flag4 = true;
            }
        } else
        {
            boolean flag9 = true;
            int word0;
            // Pattern 9 needs seven pairs on consecutive values from start+1 in one suit. For a
            // suit starting at 10 that is 11 to 17, each twice.
            if((word0 = suitStart(workTiles[0])) >= 28 || workTiles[0] - word0 != 1)
                flag9 = false;
            for(int l1 = 0; l1 < 12 && flag9; l1 += 2)
                if(workTiles[l1] != workTiles[l1 + 2] - 1 || suitStart(workTiles[l1 + 2]) != word0)
                    flag9 = false;

            addScore(flag9 ? 9 : 27);
            flag4 = true;
        }
        // Seven pairs also check one suit. Honors sort after suits, so if the first break lands in
        // an honor segment, the rest are honors.
        if(flag4)
        {
            if(flag3)
            {
                int l;
                for(l = 1; l < 14 && suitStart(workTiles[l]) == suitStart(workTiles[0]); l++);
                if(l == 14)
                {
                    addScore(15);
                    return 0;
                }
                if(suitStart(workTiles[l]) >= 28)
                    addScore(17);
                return 0;
            }
            // Pattern hands return here, before the meld-based items, so slots 39 to 41 stay zero.
            return 0;
        }
        boolean flag10 = false;
        int honors = 0;
        int suit1 = 0;
        int suit2 = 0;
        int suit3 = 0;
        int terminals = 0;
        int terminalTriplets = 0;
        int terminalPair = 0;
        int windTriplets = 0;
        int dragonTriplets = 0;
        int sequences = 0;
        int triplets = 0;
        int openTriplets = 0;
        int ai1[] = new int[35];
        int ai2[] = new int[35];
        boolean flag11 = false;
        // Reads the split copied in by checkSpecialComplete: slots 0–3 are sets and slot 4 is the
        // pair. The pair counts only toward suit and honor totals.
        for(int l5 = 0; l5 < 5; l5++)
        {
            int k5;
            switch(k5 = suitStart(meldValues[l5]))
            {
            case 1:
                suit1++;
                break;

            case 10:
                suit2++;
                break;

            case 19:
                suit3++;
                break;

            default:
                honors++;
                break;
            }
            if(l5 == 4)
                break;
            switch(meldKinds[l5])
            {
            case 1:
                // A run is terminal when it starts at the suit start or start+6. A triplet is
                // terminal at start or start+8.
                if(k5 < 28 && (meldValues[l5] == k5 || meldValues[l5] == k5 + 6))
                    terminals++;
                sequences++;
                ai1[meldValues[l5]]++;
                break;

            default:
                if(k5 < 28 && (meldValues[l5] == k5 || meldValues[l5] == k5 + 8))
                {
                    terminals++;
                    terminalTriplets++;
                }
                ai2[meldValues[l5]]++;
                triplets++;
                // Called triplets count as open, except kind 4 (tryKong's concealed four).
                if(l5 < meldCount && meldKinds[l5] != 4)
                    openTriplets++;
                // A concealed triplet on the winning tile with fewer than 3 copies among the other
                // concealed tiles was finished by that tile. It counts as open unless self-drawn.
                if(l5 >= meldCount && meldValues[l5] == hand[13])
                {
                    int j5 = 0;
                    for(int i7 = meldCount * 3; i7 < 13; i7++)
                        if(hand[i7] == hand[13])
                            j5++;

                    if(j5 < 3)
                    {
                        flag11 = true;
                        if(!flag1)
                            openTriplets++;
                    }
                }
                if(meldValues[l5] >= 28 && meldValues[l5] < 32)
                    windTriplets++;
                if(meldValues[l5] >= 32 && meldValues[l5] < 35)
                    dragonTriplets++;
                break;
            }
        }

        int j6 = 0;
        if(suit1 > 0)
            j6++;
        if(suit2 > 0)
            j6++;
        if(suit3 > 0)
            j6++;
        short word1;
        int l6 = suitStart(word1 = meldValues[4]);
        boolean flag12 = false;
        int i8;
        // In this layout (three triplets, one run, the pair and a run three below the winning
        // tile) the triplet is not counted as open. flag12 also needs one suit, no wind triplets
        // and triplets four and five below.
        if(flag11 && (i8 = suitStart(hand[13])) < 28 && hand[13] - i8 >= 3 && triplets == 3 && sequences == 1 && word1 == hand[13] - 3 && ai1[hand[13] - 3] > 0)
        {
            if(!flag1)
                openTriplets--;
            if(windTriplets == 0 && j6 == 1 && triplets == 3 && sequences == 1 && hand[13] - i8 >= 5 && ai2[hand[13] - 4] > 0 && ai2[hand[13] - 5] > 0)
                flag12 = true;
        }
        if(l6 < 28 && (meldValues[4] == l6 || meldValues[4] == l6 + 8))
        {
            terminals++;
            terminalPair++;
        }
        if(windTriplets == 4)
            addScore(3);
        if(windTriplets == 3 && l6 >= 28 && l6 < 32)
            addScore(4);
        if(dragonTriplets == 3)
            addScore(5);
        if(dragonTriplets == 2 && l6 >= 32 && l6 < 35)
            addScore(16);
        if(honors == 5)
            addScore(14);
        // One suit only: 15 with no honors, 17 with honors.
        if(j6 == 1)
            addScore(honors == 0 ? 15 : 17);
        if(sequences == 4 && honors == 0)
        {
            boolean flag13 = false;
            for(int k8 = 0; k8 < 4; k8++)
            {
                int i9 = meldValues[k8] - suitStart(meldValues[k8]);
                if(meldValues[k8] == hand[13] || i9 <= 6 && meldValues[k8] + 2 == hand[13])
                {
                    flag13 = true;
                    break;
                }
            }

            if(flag13)
                addScore(30);
        }
        // triplets minus openTriplets is the count of concealed triplets.
        switch(triplets - openTriplets)
        {
        case 3:
            addScore(18);
            break;

        case 4:
            addScore(12);
            break;

        default:
            break;
        }
        if(flag12)
            addScore(19);
        if(flag1 && meldCount == 0 && l6 < 28 && word1 < l6 + 6 && triplets == 1 && sequences == 3 && ai1[word1] == 1 && ai1[word1 + 1] == 2)
            addScore(12);
        // Item 28 is skipped when 18 was already scored.
        if(triplets == 4 && scores[18] == 0)
            addScore(28);
        if(triplets == 4)
        {
            boolean flag14 = true;
            boolean flag15 = true;
            // Every group, the pair included, must be in greenTiles (item 8) or honorTiles (item
            // 10).
            for(int j7 = 0; j7 < 5 && (flag14 || flag15); j7++)
            {
                boolean flag16 = false;
                boolean flag17 = false;
                for(int j9 = 0; j9 < Scrollable.greenTiles.length && flag14; j9++)
                    if(meldValues[j7] == Scrollable.greenTiles[j9])
                        flag16 = true;

                for(int k9 = 0; k9 < Scrollable.honorTiles.length && flag15; k9++)
                    if(meldValues[j7] == Scrollable.honorTiles[k9])
                        flag17 = true;

                if(!flag16)
                    flag14 = false;
                if(!flag17)
                    flag15 = false;
            }

            if(flag14)
                addScore(8);
            if(flag15)
                addScore(10);
        }
        if(terminals == 0 && honors == 0)
            addScore(31);
        if(terminalTriplets + terminalPair + honors == 5)
        {
            if(honors == 0)
                addScore(7);
            if(honors != 0 && terminals > 0)
                addScore(23);
        }
        // Item 25 is skipped when item 23 already scored.
        if(terminals == 5)
            addScore(20);
        else
        if(terminals + honors == 5 && honors > 0 && terminals > 0 && scores[23] == 0)
            addScore(25);
        if(afterKong && flag1)
            addScore(35);
        // Uses offsets 1, 10 and 19, the same suit starts the switch above expects.
        for(int l8 = 0; l8 < 9; l8++)
        {
            if(ai1[1 + l8] > 0 && ai1[10 + l8] > 0 && ai1[19 + l8] > 0)
                addScore(29);
            if(ai2[1 + l8] > 0 && ai2[10 + l8] > 0 && ai2[19 + l8] > 0)
                addScore(22);
        }

        // Runs at start, start+3 and start+6 of one suit. Only the first such suit is scored.
        for(int m = 0; m < 3; m++)
        {
            if(ai1[Scrollable.suitStarts[m]] <= 0 || ai1[Scrollable.suitStarts[m] + 3] <= 0 || ai1[Scrollable.suitStarts[m] + 6] <= 0)
                continue;
            addScore(26);
            if(ai2[28] > 0 && meldValues[4] == 31 || ai2[31] > 0 && meldValues[4] == 28)
                addScore(13);
            break;
        }

        // k6 counts run starts held two to four times. k7 is the longest chain of triplets on
        // consecutive values in a suit, up to 4 (3 from start+6).
        int k6 = 0;
        int k7 = 0;
        for(int k0 = 0; k0 < 3; k0++)
        {
            for(int j8 = 0; j8 < 7; j8++)
            {
                switch(ai1[Scrollable.suitStarts[k0] + j8])
                {
                case 2:
                case 3:
                case 4:
                    k6++;
                    break;

                default:
                    break;
                }
                if(ai2[Scrollable.suitStarts[k0] + j8] > 0)
                {
                    int k10 = j8 == 6 ? 3 : 4;
                    int l0;
                    for(l0 = 1; l0 < k10 && ai2[Scrollable.suitStarts[k0] + j8 + l0] > 0; l0++);
                    if(l0 > k7)
                        k7 = l0;
                }
            }

        }

        switch(k7)
        {
        case 3:
            addScore(19);
            flag10 = true;
            break;

        case 4:
            addScore(11);
            flag10 = true;
            break;

        default:
            break;
        }
        if(flag12)
            addScore(19);
        if(!flag10)
        {
            switch(k6)
            {
            case 1:
                addScore(32);
                break;

            case 2:
                addScore(24);
                break;

            default:
                break;
            }
            // Looks for three consecutive values that are all concealed set triplets (kind 2 from
            // slot meldCount on).
            if(triplets - openTriplets >= 3 && (suit1 >= 3 || suit2 >= 3 || suit3 >= 3))
            {
                int i0 = suit1 >= 3 ? 1 : suit2 >= 3 ? 10 : 19;
                for(int l10 = 0; l10 < 7; l10++)
                {
                    boolean flag18 = true;
                    for(int m8 = i0 + l10; m8 <= i0 + l10 + 2 && flag18; m8++)
                        if(ai2[m8] != 0)
                        {
                            boolean flag19 = false;
                            for(int i11 = meldCount; i11 < 4; i11++)
                                if(meldKinds[i11] == 2 && meldValues[i11] == m8)
                                {
                                    flag19 = true;
                                    break;
                                }

                            flag18 = flag19;
                        } else
                        {
                            flag18 = false;
                        }

                    if(flag18)
                    {
                        addScore(32);
                        break;
                    }
                }

            }
        }
        int i10 = 0;
        if(ai2[29] > 0)
            dragonTriplets++;
        if(ai2[28] > 0 && playerIndex != 0)
            dragonTriplets++;
        setScore(40, dragonTriplets);
        // tile following the indicator, wrapping inside its suit
        int j11 = board.drawnTile + 1;
        int k11;
        if((k11 = suitStart(board.drawnTile)) < 28)
        {
            if(suitStart(j11) != k11)
                j11 = suitStart(board.drawnTile);
        } else
        if(j11 == 32)
            j11 = 28;
        else
        if(j11 == 35)
            j11 = 32;
        for(int l11 = 0; l11 < 14; l11++)
            if(hand[l11] == board.drawnTile || hand[l11] == j11)
                i10++;

        setScore(39, i10);
        int j12 = 0;
        for(int j0 = 0; j0 < 42; j0++)
            j12 += scores[j0];

        // Any hand that reaches here scores a nonzero total.
        if(j12 == 0)
            scores[41] = 1;
        return 0;
    }

    public final void draw(Graphics g)
    {
        short word1 = 0;
        int j1 = 0;
        int k1 = 0;
        int l1 = 0;
        int j = playerIndex;
        short word0 = Scrollable.seatOrigins[j * 2];
        int j2 = Scrollable.seatOrigins[j * 2 + 1];
        for(int k = 0; k < Scrollable.handRows.length; k++)
        {
            switch(j)
            {
            case 0:
                word1 = word0;
                j1 = j2 - 3;
                k1 = Scrollable.handRows[k] * Scrollable.tileSpacing[j * 2] + 1;
                l1 = Scrollable.tileSteps[j * 2 + 1] + 3;
                j2 += Scrollable.tileSteps[j * 2 + 1];
                break;

            case 1:
                word1 = word0;
                j1 = j2;
                k1 = Scrollable.handRows[k] * Scrollable.tileSpacing[j * 2] + 1;
                l1 = Scrollable.tileSteps[j * 2 + 1];
                j2 -= Scrollable.tileSpacing[j * 2 + 1];
                break;

            default:
                break;
            }
            g.setClip(word1, j1, k1, l1);
            MahjongCanvas.paintBackground(g, false);
        }

    }

    /**
     * With flag set, later tiles shift left and slot 13 becomes -1. Without it, concealed tiles
     * before i shift right and slot meldCount*3 becomes -1. For meldCount 1 and i = 7, tiles 3–6
     * move to 4–7.
     */
    private void removeTile(int i, boolean flag)
    {
        if(flag)
        {
            for(int j = i; j < 13; j++)
                hand[j] = hand[j + 1];

            hand[13] = -1;
            return;
        }
        for(int k = i; k > meldCount * 3; k--)
            hand[k] = hand[k - 1];

        hand[meldCount * 3] = -1;
    }

    private void takeTiles(int tile, int i)
    {
        int j;
        if(i != 3 && i != 4)
            j = 3;
        else
            j = 4;
        for(int k = 0; k < j; k++)
        {
            removeTile(indexOfTile(tile, hand, meldCount * 3, 14 - meldCount * 3), false);
            if(i == 1)
                tile++;
        }

    }

    public final void discardSelected()
    {
        setTileLimit(3, discardIndex, 1);
        board.addDiscard(hand[discardIndex], playerIndex);
    }

    public final boolean finishTurn()
    {
        boolean flag = true;
        handSize = 13;
        // The drawn tile takes the discarded slot before the hand is sorted.
        hand[discardIndex] = hand[13];
        hand[13] = -1;
        setTileLimit(0, discardIndex, 1);
        refreshHand();
        if(callTurn < 0)
            setTileLimit(0, 0, handSize);
        // A declaration stands only if the 13 tiles still wait; otherwise false is returned.
        if(readyHand)
        {
            if(checkHandFrom(hand, meldCount * 3, false))
            {
                callTurn = turnCount;
                setTileLimit(2, meldCount * 3, 13 - meldCount * 3);
                showCallMessage(5);
            } else
            {
                flag = false;
            }
            readyHand = false;
        }
        turnCount++;
        evaluateGroups(13, true);
        afterKong = false;
        calledThisTurn = false;
        return flag;
    }

    private void paintRange(Graphics g, int i, int j)
    {
        int k = playerIndex;
        int k2 = 0;
        int l2 = 0;
        int j3 = meldCount;
        if(j3 * 3 > j)
            j3 = j / 3;
        for(int j1 = i / 3; j1 < j3; j1++)
        {
            int k1 = meldValues[j1];
            int l1 = meldKinds[j1] != 1 ? 0 : 1;
            int i2 = meldKinds[j1] == 4 ? 2 : 1;
            for(int i1 = 0; i1 < 3; i1++)
            {
                int m = k;
                // Seat 0 tiles painted with style 1 use layout row 2.
                if(k == 0 && i2 == 1)
                    m = 2;
                int j2 = tilePosition(m, j1 * 3 + i1);
                int k3 = j2 >> 16;
                int l3 = j2 & 0xffff;
                board.paintTile(g, k3, l3, k1, k, i2);
                k1 += l1;
                if(i1 == 1)
                {
                    k2 = k3;
                    l2 = l3;
                }
            }

            if(meldKinds[j1] == 3 || meldKinds[j1] == 4)
                board.paintTile(g, k2 + Scrollable.markerOffsets[k * 2], l2 + Scrollable.markerOffsets[k * 2 + 1], meldValues[j1], k, 1);
        }

        short ai[] = hand;
        boolean flag = playerIndex == board.highlightSeat;
        int k4 = 0;
        for(int i4 = j3 * 3; i4 < j; i4++)
        {
            short l4 = tileLimits[i4];
            if((statusFlags & 1) != 0 && l4 != 3)
                l4 = 1;
            int l = k;
            if(k == 0 && l4 == 1)
                l = 2;
            int i5 = tilePosition(l, i4);
            int j4 = i5 >> 16;
            int k5 = i5 & 0xffff;
            // Selected tiles rise 3 pixels on seat 0 and drop 3 on seat 1.
            if(flag && k4 < board.highlightKind && i4 == board.selectionCursor[k4])
            {
                k5 += playerIndex == 0 ? -3 : 3;
                k4++;
            }
            board.paintTile(g, j4, k5, ai[i4], k, l4);
        }

        paintMarkers(g);
    }

    public final void paintTiles(Graphics g)
    {
        if(playerIndex == 1)
        {
            // The second row is painted first, so the first row is on top where they overlap.
            paintRange(g, Scrollable.handRows[0], handSize);
            paintRange(g, 0, Scrollable.handRows[0] < handSize ? Scrollable.handRows[0] : handSize);
            return;
        }
        paintRange(g, 0, handSize);
    }

    private void paintMarkers(Graphics g)
    {
        short word0 = Scrollable.markerOrigins[playerIndex * 2];
        short word1 = Scrollable.markerOrigins[playerIndex * 2 + 1];
        int i = board.itemImage.getWidth() / 6;
        int j = board.itemImage.getHeight();
        int k = 0;
        for(int l = 0; l < 6; l++)
            if(tileCounts[l] > 0)
            {
                int i1 = word0;
                int j1 = word1;
                if((k & 2) != 0)
                    j1 += j * (playerIndex == 0 ? -1 : 1);
                if((k & 1) != 0)
                    i1 += i;
                g.setClip(i1, j1, i, j);
                // itemImage holds six frames side by side. Shifting left by l frames puts frame
                // l in the clip. 0x14 is TOP|LEFT.
                g.drawImage(board.itemImage, (i1 - l * i) + 0, j1 + 0, 0x14);
                k++;
            }

    }

    /**
     * First lists tiles that match an exposed triplet, then concealed fours, up to 5 in all.
     */
    public final int findKongs()
    {
        candidateCount = 0;
        for(int i = 0; i < meldCount; i++)
            if(meldKinds[i] == 2)
            {
                for(int j = meldCount * 3; j < handSize; j++)
                    if(hand[j] == meldValues[i])
                    {
                        discardCandidates[candidateCount] = hand[j];
                        candidateCount++;
                        if(candidateCount >= 5)
                            return candidateCount;
                    }

            }

        // Only later copies are counted, so each four is reported once, from its first copy.
        for(int k = meldCount * 3; k < handSize - 3; k++)
        {
            int l = 1;
            for(int i1 = k + 1; i1 < handSize; i1++)
                if(hand[i1] == hand[k])
                    l++;

            if(l == 4)
            {
                discardCandidates[candidateCount] = hand[k];
                candidateCount++;
                if(candidateCount >= 5)
                    return candidateCount;
            }
        }

        return candidateCount;
    }

    /**
     * The called tile can be top, middle or bottom of a run. Bounds use its offset in the suit:
     * the bottom case needs an offset of 6 or less.
     */
    private int findSequenceCalls(int i)
    {
        candidateCount = 0;
        int j = suitStart(i);
        if(i < 28)
        {
            int k = meldCount * 3;
            int l = 14 - meldCount * 3;
            if(i - j >= 2)
            {
                int i1 = indexOfTile(i - 2, hand, k, l);
                int j1 = indexOfTile(i - 1, hand, k, l);
                if(i1 >= 0 && j1 >= 0)
                {
                    discardCandidates[candidateCount] = i - 2;
                    candidateCount++;
                }
            }
            if(i - j >= 1 && i - j <= 7)
            {
                int k1 = indexOfTile((byte)(i - 1), hand, k, l);
                int l1 = indexOfTile((byte)(i + 1), hand, k, l);
                if(k1 >= 0 && l1 >= 0)
                {
                    discardCandidates[candidateCount] = i - 1;
                    candidateCount++;
                }
            }
            if(i - j <= 6)
            {
                int i2 = indexOfTile((byte)(i + 1), hand, k, l);
                int j2 = indexOfTile((byte)(i + 2), hand, k, l);
                if(i2 >= 0 && j2 >= 0)
                {
                    discardCandidates[candidateCount] = i;
                    candidateCount++;
                }
            }
        }
        return candidateCount;
    }

    /**
     * Returns the absolute index of the first match in [j, j+k), or -1.
     */
    private static int indexOfTile(int i, short aword0[], int j, int k)
    {
        for(int l = 0; l < k; l++)
            if(i == aword0[l + j])
                return l + j;

        return -1;
    }

    /**
     * Up to three tries. Kind 0 picks run or triplet at random. A run clamps its range to
     * start..start+6, or falls back to random across suits or honors.
     */
    private boolean tryAssignGroup(int i)
    {
        short i1 = 0;
        int k = 0;
        int l = 0;
        int j = 0;
        boolean flag = false;
        for(int j1 = 0; j1 < 3 && !flag; j1++)
        {
            i1 = groupKind[i];
            k = groupFrom[i];
            l = groupTo[i];
            if(i1 == 0)
            {
                i1 = board.randomInt(4) > 0 ? (short)1 : (short)2;
                // A range of 0 to 28 picks among the seven tiles from 28 (see below), where no run
                // fits.
                if(k == 0 && l == 28 && i1 == 1)
                    i1 = 2;
            }
            if(i1 == 1)
            {
                if(l == 28 && k == 0)
                    l = 0;
                if(k != 0)
                    if(k < 28 && l < 28)
                    {
                        int i2 = suitStart(k);
                        int j2 = suitStart(l);
                        if(i2 != j2)
                        {
                            l = 0;
                            k = 0;
                        } else
                        {
                            if(k > i2 + 6)
                                k = i2 + 6;
                            if(l > j2 + 6)
                                l = j2 + 6;
                        }
                    } else
                    {
                        l = 0;
                        k = 0;
                    }
            }
            if(k == 0)
            {
                if(l == 0)
                {
                    int i3 = board.randomInt(i1 != 1 ? 4 : 3);
                    l = Scrollable.suitStarts[i3];
                }
                switch(l)
                {
                case 1:
                case 10:
                case 19:
                    l += board.randomInt(i1 != 1 ? 9 : 7);
                    break;

                default:
                    l = 28 + board.randomInt(7);
                    break;
                }
                k = l;
            }
            // board.tryMeld reserves tiles into savedHand at slot i*3.
            for(int j3 = 0; j3 < (l + 1) - k && !flag; j3++)
            {
                j = k + board.randomInt((l + 1) - k);
                flag = board.tryMeld(i1, j, savedHand, i * 3, true);
            }

        }

        if(flag)
        {
            groupKind[i] = i1;
            groupTiles[i] = (short)j;
            groupFrom[i] = (short)k;
            groupTo[i] = (short)l;
        }
        return flag;
    }

    private void generateHand()
    {
        for(int i = 0; i < 14; i++)
            savedHand[i] = 0;

        // swapCount falls between maxTileLimit and maxSeatLevel. Some patterns override it below.
        swapCount = board.randomInt(maxSeatLevel - maxTileLimit) + maxTileLimit;
        for(int j = 0; j < 5; j++)
        {
            groupTo[j] = -1;
            groupFrom[j] = -1;
            groupTiles[j] = -1;
            groupKind[j] = -1;
        }

        switch(patternId)
        {
        default:
            break;

        case 0:
            swapCount = 0;
            break;

        case 1:
        case 2:
        case 21:
            swapCount = 1;
            break;

        case 3:
        case 4:
            for(int k7 = 0; k7 < 4; k7++)
                setGroup(k7, 2, 28 + k7, 28 + k7);

            if(patternId == 4)
                groupKind[board.randomInt(4)] = 5;
            break;

        case 5:
        case 16:
            for(int k7 = 0; k7 < 3; k7++)
                setGroup(k7, 2, 32 + k7, 32 + k7);

            if(patternId == 16)
                groupKind[board.randomInt(3)] = 5;
            break;

        // Each terminal once, then random terminals up to 14, so terminalTiles must not exceed 14.
        case 6:
            {
                int l;
                for(l = 0; l < Scrollable.terminalTiles.length; l++)
                    allTiles[l] = Scrollable.terminalTiles[l];

                for(; l < 14; l++)
                    allTiles[l] = Scrollable.terminalTiles[board.randomInt(Scrollable.terminalTiles.length)];

                break;
            }

        case 7:
        case 23:
            {
                int l4 = patternId == 7 ? 4 : board.randomInt(3) + 1;
                int i7;
                for(i7 = 0; i7 < l4; i7++)
                {
                    short word5 = Scrollable.suitStarts[board.randomInt(3)];
                    int i8 = board.randomInt(2) == 0 ? 0 : 8;
                    setGroup(i7, 2, word5 + i8, word5 + i8);
                }

                for(; i7 < 4; i7++)
                    setGroup(i7, 0, 0, 28);

                short word6;
                if((word6 = Scrollable.suitStarts[board.randomInt(patternId == 7 ? 3 : 4)]) >= 28)
                {
                    setGroup(4, 5, 0, word6);
                    break;
                }
                int j8 = word6 + (board.randomInt(2) == 0 ? 0 : 8);
                setGroup(4, 5, j8, j8);
                break;
            }

        case 8:
            {
                int k = board.randomInt(Scrollable.greenTiles.length);
                for(int j = 0; j < Scrollable.greenTiles.length; j++)
                    setGroup(j, k == j ? 5 : 2, Scrollable.greenTiles[j], Scrollable.greenTiles[j]);

                break;
            }

        case 9:
            {
                short word1 = Scrollable.suitStarts[board.randomInt(3)];
                for(int j2 = 0; j2 < 7; j2++)
                    allTiles[j2 * 2 + 1] = allTiles[j2 * 2] = (short)(word1 + j2 + 1);

                break;
            }

        case 10:
            {
                int k = board.randomInt(Scrollable.honorTiles.length);
                int l1 = board.randomInt(5);
                int k2 = 0;
                for(int i2 = 0; i2 < 5; i2++)
                {
                    // skip one honor tile chosen at random
                    if(k2 == k)
                        k2++;
                    short word0 = Scrollable.honorTiles[k2++];
                    setGroup(i2, l1 == i2 ? 5 : 2, word0, word0);
                }

                break;
            }

        case 11:
        case 19:
            {
                short word6 = Scrollable.suitStarts[board.randomInt(3)];
                int l7 = patternId == 11 ? 4 : 3;
                int i3 = word6 + board.randomInt(9 - l7);
                int k8;
                for(k8 = 0; k8 < l7; k8++)
                {
                    setGroup(k8, 2, i3, i3);
                    i3++;
                }

                for(; k8 < 4; k8++)
                    setGroup(k8, 1, 0, 0);

                break;
            }

        case 12:
        case 18:
        case 28:
            {
                int l7 = patternId != 12 && patternId != 28 ? 3 : 4;
                int l8;
                for(l8 = 0; l8 < l7; l8++)
                    setGroup(l8, 2, 0, 0);

                for(; l8 < 4; l8++)
                    setGroup(l8, 1, 0, 0);

                break;
            }

        case 13:
        case 26:
            {
                short word3 = Scrollable.suitStarts[board.randomInt(3)];
                for(int j7 = 0; j7 < 3; j7++)
                    setGroup(j7, 1, word3 + j7 * 3, word3 + j7 * 3);

                if(patternId == 13)
                {
                    int i7 = board.randomInt(2);
                    setGroup(3, i7 == 0 ? 2 : 5, 28, 28);
                    setGroup(4, i7 == 1 ? 2 : 5, 31, 31);
                }
                break;
            }

        case 14:
            for(int l = 0; l < 5; l++)
                setGroup(l, 2, 0, 28);

            break;

        case 15:
        case 17:
            {
                int j4 = patternId == 15 ? 0 : board.randomInt(2) + 1;
                short word3 = Scrollable.suitStarts[board.randomInt(3)];
                int j5;
                for(j5 = 0; j5 < j4; j5++)
                    setGroup(j5, 2, 0, 28);

                for(; j5 < 4; j5++)
                    setGroup(j5, 0, 0, word3);

                setGroup(4, 5, 0, board.randomInt(4) <= 0 && patternId != 15 ? 28 : (int)word3);
                break;
            }

        case 20:
        case 25:
            {
                int k3 = 0;
                for(int k5 = 0; k5 < 4; k5++)
                {
                    int j6 = board.randomInt(2) == 0 ? 2 : 1;
                    short word4;
                    if((word4 = Scrollable.suitStarts[board.randomInt(patternId == 20 ? 3 : 4)]) == 28)
                    {
                        setGroup(k5, j6, 0, 28);
                        k3++;
                    } else
                    {
                        int k6 = word4 + (board.randomInt(2) == 0 ? 0 : j6 == 2 ? 8 : 6);
                        setGroup(k5, j6, k6, k6);
                    }
                }

                short word2 = Scrollable.suitStarts[board.randomInt(patternId == 20 ? 3 : 4)];
                if(patternId == 25 && k3 == 0)
                    word2 = 28;
                if(word2 >= 28)
                {
                    setGroup(4, 5, 0, word2);
                    break;
                }
                int l6 = word2 + (board.randomInt(2) == 0 ? 0 : 8);
                setGroup(4, 5, l6, l6);
                break;
            }

        case 22:
        case 29:
            {
                int i6 = patternId == 22 ? 2 : 1;
                int i4 = board.randomInt(i6 == 2 ? 9 : 7);
                for(int l5 = 0; l5 < 3; l5++)
                    setGroup(l5, i6, Scrollable.suitStarts[l5] + i4, Scrollable.suitStarts[l5] + i4);

                break;
            }

        case 24:
        case 32:
            {
                int l2 = patternId == 32 ? 1 : 2;
                short word2 = -1;
                for(int i3 = 0; i3 < l2; i3++)
                {
                    short word7;
                    // pick a suit different from the previous one
                    while((word7 = Scrollable.suitStarts[board.randomInt(3)]) == word2);
                    word2 = word7;
                    int j3 = board.randomInt(7) + word7;
                    setGroup(i3 * 2, 1, j3, j3);
                    setGroup(i3 * 2 + 1, 1, j3, j3);
                }

                break;
            }

        // Seven distinct values from 1 to 34, each twice. A value is drawn again until it is new.
        case 27:
            {
                int j1 = -1;
                for(int i1 = 0; i1 < 7; i1++)
                {
                    boolean flag = false;
                    while(!flag)
                    {
                        flag = true;
                        j1 = board.randomInt(34) + 1;
                        for(int k1 = 0; k1 < i1; k1++)
                            if(j1 == allTiles[k1 * 2])
                            {
                                flag = false;
                                break;
                            }

                    }
                    allTiles[i1 * 2] = (short)j1;
                    allTiles[i1 * 2 + 1] = (short)j1;
                }

                break;
            }

        case 30:
            for(int i = 0; i < 5; i++)
                setGroup(i, 1, 0, 0);

            break;
        }
        // Empty groups become undecided (kind 0). If there is no pair, slot 4 becomes the pair and
        // keeps its range.
        if(!isSpecial)
        {
            boolean flag1 = true;
            int i5;
            for(i5 = 0; i5 < 5; i5++)
                if(groupKind[i5] < 0)
                    setGroup(i5, 0, 0, 0);
                else
                if(groupKind[i5] == 5)
                    flag1 = false;

            if(flag1)
            {
                groupKind[4] = 5;
                return;
            }
            // move the pair into the last slot
            for(i5 = 0; i5 < 4; i5++)
                if(groupKind[i5] == 5)
                {
                    short word7 = groupKind[i5];
                    groupKind[i5] = groupKind[4];
                    groupKind[4] = word7;
                    word7 = groupFrom[i5];
                    groupFrom[i5] = groupFrom[4];
                    groupFrom[4] = word7;
                    word7 = groupTo[i5];
                    groupTo[i5] = groupTo[4];
                    groupTo[4] = word7;
                }

            return;
        }
    }

    public final void setHandType(int i)
    {
        if(i == -1)
        {
            // weighted pick from the pattern table
            int j = board.randomInt(board.tileTotal);
            int k;
            // specialPool holds (id, weight) pairs. For {a,3,b,5}, j = 4 gives 4-3 = 1, which
            // lands in b. tileTotal must not exceed the weight total, or the index runs
            // past the array.
            for(k = 1; k < Scrollable.specialPool.length && j >= Scrollable.specialPool[k]; k += 2)
                j -= Scrollable.specialPool[k];

            patternId = Scrollable.specialPool[k - 1];
        } else
        {
            patternId = i;
        }
        isSpecial = isSpecialType(patternId);
    }

    public final boolean buildHand()
    {
        int i;
        for(i = 0; i < 3; i++)
        {
            boolean flag = true;
            generateHand();
            if(!isSpecial)
            {
                int j;
                for(j = 0; j < 5; j++)
                    if(!(flag = tryAssignGroup(j)))
                        break;

                // Groups reserved before the failure are handed back through returnMeld.
                if(!flag)
                {
                    for(int k = j - 1; k >= 0; k--)
                        board.returnMeld(groupKind[k], groupTiles[k]);

                }
            } else
            {
                flag = fillFromPool();
            }
            if(flag)
                break;
        }

        return i != 3;
    }

    private boolean fillFromPool()
    {
        boolean flag = true;
        int i;
        for(i = 0; i < 14 && flag; i++)
            flag = board.tryMeld(6, allTiles[i], savedHand, i, true);

        if(!flag)
        {
            // The loop stepped past the slot that failed, which took no tile.
            i--;
            while(--i >= 0) 
                board.returnMeld(6, savedHand[i]);
            return flag;
        } else
        {
            return flag;
        }
    }

    /**
     * Bits: 8 if the tile completes the hand, 4 for three copies held, 2 for two or more, 1 for a
     * run. Three copies set 4 and 2, and computeCallLevel keeps 4.
     */
    public final void evaluateWinTile(short word0)
    {
        int i = 0;
        for(int j = meldCount * 3; j < handSize; j++)
            testHand[j] = hand[j];

        testHand[13] = word0;
        if(countSets(testHand, meldCount * 3, 14 - meldCount * 3, 0, true) != 0)
            i = 8;
        // Auto-played pattern hands consider only a win.
        if(isSpecial && autoPlay)
        {
            resultFlags = i;
            return;
        }
        if(callTurn < 0)
        {
            if(!autoPlay)
            {
                int i1 = 0;
                for(int j1 = meldCount * 3; j1 < handSize; j1++)
                    if(testHand[j1] == word0)
                        i1++;

                if(i1 == 3)
                    i |= 4;
                if(i1 >= 2)
                    i |= 2;
                int k1 = suitStart(word0);
                if(word0 < 28)
                {
                    int l1 = word0 - k1;
                    int i2 = meldCount * 3;
                    int j2 = handSize - i2;
                    if(l1 >= 2 && indexOfTile(word0 - 2, testHand, i2, j2) >= 0 && indexOfTile(word0 - 1, testHand, i2, j2) >= 0)
                        i |= 1;
                    if(l1 >= 1 && l1 <= 7 && indexOfTile(word0 - 1, testHand, i2, j2) >= 0 && indexOfTile(word0 + 1, testHand, i2, j2) >= 0)
                        i |= 1;
                    if(l1 <= 6 && indexOfTile(word0 + 1, testHand, i2, j2) >= 0 && indexOfTile(word0 + 2, testHand, i2, j2) >= 0)
                        i |= 1;
                }
            } else
            if(indexOfTile(word0, leftovers, 0, leftoverCount) >= 0)
            {
                // Only tiles the plan lacks (in leftovers) are considered. hand[13] is
                // overwritten. matched is saved and restored, so only winIndex and the flags
                // remain.
                hand[13] = word0;
                for(int l2 = 0; l2 < 5; l2++)
                    savedMatched[l2] = matched[l2];

                evaluateGroups(14, false);
                int l1 = 0;
                while(l1 < 5)
                {
                    if(savedMatched[l1] || !matched[l1])
                    {
                        l1++;
                        continue;
                    }
                    winIndex = l1;
                    switch(groupKind[l1])
                    {
                    default:
                        break;

                    case 1:
                        i |= 1;
                        break;

                    case 2:
                        i |= 2;
                        break;
                    }
                    break;
                }
                for(l1 = 0; l1 < 5; l1++)
                    matched[l1] = savedMatched[l1];

            }
        }
        resultFlags = i;
    }

    private int tilePosition(int i, int j)
    {
        short k = Scrollable.seatOrigins[playerIndex * 2];
        int l = Scrollable.seatOrigins[playerIndex * 2 + 1];
        int i1;
        if(j < Scrollable.handRows[0])
        {
            i1 = k + Scrollable.tileSteps[i * 2] * j;
        } else
        {
            i1 = k + Scrollable.tileSteps[i * 2] * (j - Scrollable.handRows[0]);
            if(playerIndex == 1)
                l -= Scrollable.tileSpacing[i * 2 + 1];
            else
                l += Scrollable.tileSteps[i * 2 + 1];
        }
        // Packs x in the high 16 bits and y in the low; y must stay within 0..65535.
        return i1 << 16 | l;
    }

    public static int suitStart(int tile)
    {
        int j = suitIndexOf(tile);
        return Scrollable.suitStarts[j];
    }

    /**
     * Tiles outside every segment (such as -1) give -1, and suitStart then throws
     * ArrayIndexOutOfBoundsException.
     */
    private static int suitIndexOf(int tile)
    {
        for(int j = 0; j < Scrollable.suitStarts.length - 1; j++)
            if(tile >= Scrollable.suitStarts[j] && tile < Scrollable.suitStarts[j + 1])
                return j;

        return -1;
    }

    /**
     * Same linear blend: the value at 41+i when elapsed is 0, moving to the value at 47+i once
     * elapsed reaches maxTime.
     */
    private int computeThreshold()
    {
        int i = level - 2;
        short word0 = board.readShortValue(47 + i);
        short word1 = board.readShortValue(41 + i);
        if(elapsed >= maxTime)
            return word0;
        else
            return ((word1 - word0) * (((maxTime - elapsed) * 100) / maxTime)) / 100 + word0;
    }

    private void addScore(int i)
    {
        int j = -1;
        for(int k = 1; k < Scrollable.scoreThresholds.length; k++)
            if(i < Scrollable.scoreThresholds[k])
            {
                j = k - 1;
                break;
            }

        if(j >= 0)
            setScore(i, Scrollable.scoreMultipliers[j]);
    }

    private void initArrays()
    {
        waitTiles = new short[13];
        hand = new short[14];
        tileLimits = new short[14];
        savedHand = new short[14];
        leftovers = new short[14];
        taken = new short[14];
        leftTiles = new short[14];
        groupKind = new short[5];
        groupTiles = new short[5];
        groupFrom = new short[5];
        groupTo = new short[5];
        allTiles = new short[14];
        workTiles = new short[14];
        testHand = new short[14];
        sortedTiles = new short[14];
        matched = new boolean[5];
        savedMatched = new boolean[5];
        meldKinds = new short[5];
        meldValues = new short[5];
        ponKinds = new short[5];
        ponTiles = new short[5];
        segmentTiles = new short[Scrollable.suitStarts.length - 1];
        segmentCounts = new short[Scrollable.suitStarts.length - 1];
        sequencePresent = new boolean[Scrollable.suitStarts.length - 1];
        discardCandidates = new int[5];
        scores = new short[42];
        tileCounts = new byte[6];
        elapsed = 0;
    }

    public final boolean isAllKongs()
    {
        boolean flag = true;
        for(int i = 0; i < meldCount; i++)
            if(meldKinds[i] != 4)
            {
                flag = false;
                break;
            }

        return flag;
    }

    private boolean isValidWin()
    {
        if(leftCount == 1 && leftTiles[0] == hand[discardIndex])
            return true;
        if(waitCount > 1)
            return true;
        return true;
    }

    /**
     * Reports whether some tile would complete the j tiles at offset i. When flag is set it also
     * fills waitTiles and waitCount, which isWaitTile and other seats read.
     */
    private boolean checkHand(short aword0[], int i, int j, boolean flag)
    {
        int k = 0;
        if(flag)
            waitCount = 0;
        int l;
        if((l = countSets(aword0, i, j, 2, true)) == 0)
            return false;
        if(l == 2)
        {
            switch(handPattern)
            {
            default:
                break;

            case 6:
                if(pendingDiscard == -1)
                {
                    k = 13;
                    // waitTiles has 13 slots, so terminalTiles must not be longer than 13.
                    if(flag)
                        for(int j1 = 0; j1 < Scrollable.terminalTiles.length; j1++)
                            waitTiles[j1] = Scrollable.terminalTiles[j1];

                    break;
                }
                k = 1;
                if(flag)
                    waitTiles[0] = pendingDiscard;
                break;

            case 27:
                k = 1;
                if(flag)
                    waitTiles[0] = pendingDiscard;
                break;
            }
        }
        if(l == 1 || l == 2 && (handPattern == 9 || handPattern == 27))
        {
            // try every tile of the incomplete suits as the missing one
            short aword1[] = new short[j + 1];
            for(int k1 = 0; k1 < j; k1++)
                aword1[k1] = aword0[i + k1];

            // Each candidate goes in the extra last slot. Segments 0–2 try every tile of the suit;
            // later segments try only their start tile.
            for(int k2 = 0; k2 < Scrollable.suitStarts.length - 1; k2++)
                if(sequencePresent[k2])
                    if(k2 < 3)
                    {
                        for(short word0 = Scrollable.suitStarts[k2]; word0 < Scrollable.suitStarts[k2 + 1]; word0++)
                        {
                            aword1[j] = word0;
                            if(countSets(aword1, 0, j + 1, 0, false) != 0)
                            {
                                if(flag)
                                    waitTiles[k] = word0;
                                k++;
                            }
                        }

                    } else
                    {
                        aword1[j] = Scrollable.suitStarts[k2];
                        if(countSets(aword1, 0, j + 1, 0, false) != 0)
                        {
                            if(flag)
                                waitTiles[k] = Scrollable.suitStarts[k2];
                            k++;
                        }
                    }

        }
        // Only a repeat of waitTiles[0] is removed: the last entry moves into slot 0 and the count
        // drops by one.
        if(flag)
        {
            boolean flag1 = false;
            for(int l2 = 1; l2 < k; l2++)
                if(waitTiles[l2] == waitTiles[0])
                {
                    flag1 = true;
                    break;
                }

            if(flag1)
            {
                waitTiles[0] = waitTiles[k - 1];
                k--;
            }
            waitCount = k;
        }
        return k > 0;
    }

    private boolean checkHandFrom(short aword0[], int i, boolean flag)
    {
        return checkHand(aword0, i, 13 - i, flag);
    }

    /**
     * Returns the hand index of a tile whose removal leaves a ready hand, or -1. With flag set,
     * waitTiles are from the last checkHand call, which is the one that succeeded.
     */
    public final int findDiscardIndex(boolean flag)
    {
        short aword0[] = new short[14];
        short aword1[] = new short[14];
        int i = meldCount * 3;
        int j = 14 - i;
        int k = -1;
        for(int l = 0; l < j; l++)
            aword0[l] = hand[l + i];

        sortTiles(aword0, 0, j);
        for(int l = 0; l < j; l++)
            aword1[l] = aword0[l];

        // The first test drops the highest tile.
        if(checkHand(aword0, 0, j - 1, flag))
            k = indexOfTile(aword0[j - 1], hand, i, j);
        // leave out each tile in turn until the rest is ready
        for(int l = j - 2; l >= 0 && k < 0; l--)
        {
            short word0 = aword0[l];
            aword0[l] = aword1[l + 1];
            // Dropping a tile equal to the one dropped before gives the same test, so it is
            // skipped.
            if(word0 != aword0[l] && checkHand(aword0, 0, j - 1, flag))
                k = indexOfTile(aword1[l], hand, i, j);
        }

        return k;
    }

    /**
     * Greedy split of sorted tiles into triplets and runs. The lowest remaining tile forms a
     * triplet if the next two equal it, else a run with tiles one and two higher. The count must
     * be a multiple of 3. workTiles is overwritten, which callers that use it must allow for.
     */
    private boolean checkMelds(short aword0[], int i, int j, boolean flag)
    {
        if(j % 3 != 0)
            return false;
        int l = 0;
        int k = 0;
        for(int j2 = 0; j2 < j; j2++)
            workTiles[j2] = aword0[i + j2];

        while(l < j)
        {
            if(workTiles[l] == workTiles[l + 1] && workTiles[l] == workTiles[l + 2])
            {
                if(flag)
                    addPon(2, workTiles[l]);
                workTiles[l + 2] = -1;
                workTiles[l + 1] = -1;
                workTiles[l] = -1;
                k += 3;
                l += 3;
            } else
            {
                int j1;
                // Honor tiles (segment start 28 or above) and tiles from start+7 up cannot start a
                // run. Unmatched, they end the split.
                if((j1 = suitStart(workTiles[l])) >= 28)
                    break;
                if(workTiles[l] >= j1 + 7)
                    break;
                int k1 = 0;
                int k2 = 0;
                int m;
                for(m = l + 1; m < j; m++)
                    if(workTiles[m] == workTiles[l] + 1)
                    {
                        k1 = m;
                        break;
                    }

                for(; m < j; m++)
                    if(workTiles[m] == workTiles[l] + 2)
                    {
                        k2 = m;
                        break;
                    }

                // k1 and k2 are searched from l+1 on, so 0 can only mean not found.
                if(k1 == 0 || k2 == 0)
                    break;
                if(flag)
                    addPon(1, workTiles[l]);
                workTiles[k2] = -1;
                workTiles[k1] = -1;
                workTiles[l] = -1;
                k += 3;
            }
            // Consumed entries are -1. Entries at or below 0 are all skipped as consumed.
            for(; l < j && workTiles[l] <= 0; l++);
        }

        return k == j;
    }

    public static boolean isSpecialType(int i)
    {
        return i == 9 || i == 27 || i == 6;
    }

    /**
     * Returns 0 when the tiles fail, 1 when they split into sets plus one pair, and 2 when a
     * pair-based or terminal-based pattern matches. Mode k is 0 for a plain test, 1 to record the
     * split into ponKinds/ponTiles, and 2 to test a hand one tile short. sortedTiles is filled at
     * the same offsets i..i+j as the input.
     */
    private int countSets(short aword0[], int i, int j, int k, boolean flag)
    {
        int l = 1;
        for(int j2 = i; j2 < i + j; j2++)
            sortedTiles[j2] = aword0[j2];

        sortTiles(sortedTiles, i, j);
        // The pattern checks run only when i is 0, that is with no melds. Hands called through
        // checkAddTile with melds start past 0 and skip them.
        if(flag && i == 0)
        {
            pendingDiscard = -1;
            int i1 = 0;
            boolean flag0 = true;
            // Counts adjacent equal pairs, skipping the partner of each pair. In wait mode every
            // unpaired tile lands in pendingDiscard, so it ends as the last unpaired tile seen.
            for(int j1 = i; j1 < j - 1; j1++)
                if(sortedTiles[j1] == sortedTiles[j1 + 1])
                {
                    i1++;
                    j1++;
                } else
                if(k == 2)
                    pendingDiscard = sortedTiles[j1];

            // With an odd count such as 13, if every tile seen so far paired off, the lone tile is
            // the last one.
            if(j % 2 == 1 && k == 2 && pendingDiscard == -1)
                pendingDiscard = sortedTiles[j - 1];
            // seven pairs, or six pairs when looking for a wait
            if(i1 == 7 || i1 == 6 && k == 2)
            {
                handPattern = 27;
                // Six pairs plus one tile, all in one suit with none at the suit start or start+8,
                // becomes pattern 9. flag0 is then cleared so the terminal check cannot override
                // it.
                if(i1 == 6)
                {
                    boolean flag1 = true;
                    int word0;
                    if((word0 = suitStart(sortedTiles[i])) >= 28)
                        flag1 = false;
                    for(int k2 = i; k2 < j && flag1; k2++)
                        if(suitStart(sortedTiles[k2]) != word0)
                            flag1 = false;
                        else
                        if(sortedTiles[k2] == word0 || sortedTiles[k2] == word0 + 8)
                            flag1 = false;

                    if(flag1)
                    {
                        flag0 = false;
                        handPattern = 9;
                    }
                }
                l = 2;
            }
            // Each tile uses up one unused entry of the terminalTiles copy. One extra copy of any
            // terminal tile is allowed (j3), and l2 counts the other tiles. Only l2 == 0 matters,
            // so the scan stops once l2 passes 2.
            if(flag0)
            {
                short aword1[] = new short[Scrollable.terminalTiles.length];
                for(int i2 = 0; i2 < Scrollable.terminalTiles.length; i2++)
                    aword1[i2] = Scrollable.terminalTiles[i2];

                int j3 = 0;
                int l2 = 0;
                int l1 = 0;
                for(int i3 = i; i3 < j; i3++)
                {
                    boolean flag3 = false;
                    for(int k3 = 0; k3 < aword1.length; k3++)
                        if(sortedTiles[i3] == aword1[k3])
                        {
                            flag3 = true;
                            aword1[k3] = -1;
                            l1++;
                            break;
                        }

                    if(!flag3)
                    {
                        if(j3 == 0)
                            for(int l3 = 0; l3 < Scrollable.terminalTiles.length; l3++)
                                if(sortedTiles[i3] == Scrollable.terminalTiles[l3])
                                {
                                    flag3 = true;
                                    j3++;
                                    break;
                                }

                        if(!flag3 && ++l2 > 2)
                            break;
                    }
                }

                if(l2 == 0)
                {
                    handPattern = 6;
                    // In wait mode the first unused terminal becomes pendingDiscard. When all were
                    // used, pendingDiscard stays -1, and checkHand then lists every terminal tile
                    // as a wait.
                    if(k == 2)
                    {
                        if(l1 != aword1.length)
                        {
                            for(int m3 = 0; m3 < aword1.length; m3++)
                                if(aword1[m3] != -1)
                                {
                                    pendingDiscard = aword1[m3];
                                    return 2;
                                }

                            return 2;
                        }
                        pendingDiscard = -1;
                    }
                    return 2;
                }
            }
        }
        // Splits the sorted range into suit segments (start offset, count). A count of 1 mod 3 is
        // an incomplete block, as is every 2-mod-3 segment after the first. For example, counts 3,
        // 5, 3, 3 give one pair segment and no blocks.
        int k4 = i;
        int pairs = 0;
        int blocks = 0;
        // split the sorted tiles into suit segments
        for(int i5 = 0; i5 < Scrollable.suitStarts.length - 1; i5++)
        {
            segmentCounts[i5] = 0;
            segmentTiles[i5] = 0;
            // Stops at 14 so sortedTiles is never read past its end.
            if(k4 >= 14 || sortedTiles[k4] < Scrollable.suitStarts[i5] || sortedTiles[k4] >= Scrollable.suitStarts[i5 + 1])
                continue;
            segmentTiles[i5] = (short)k4;
            for(; k4 < i + j && sortedTiles[k4] < Scrollable.suitStarts[i5 + 1]; k4++);
            segmentCounts[i5] = (short)(k4 - segmentTiles[i5]);
            switch(segmentCounts[i5] % 3)
            {
            case 1:
                blocks++;
                break;

            case 2:
                if(++pairs > 1)
                    blocks++;
                break;

            default:
                break;
            }
        }

        // Two or more incomplete blocks cannot be fixed by one tile. A pattern found above is
        // still reported.
        if(blocks >= 2)
        {
            if(l == 2)
                return l;
            else
                return 0;
        }
        if(blocks == 1)
        {
            // In wait mode sequencePresent marks the segments checkHand must try tiles in. The
            // melds are not checked here; checkHand checks each candidate with mode 0.
            if(k == 2)
            {
                for(int j4 = 0; j4 < Scrollable.suitStarts.length - 1; j4++)
                    sequencePresent[j4] = segmentCounts[j4] % 3 != 0;

                if(l == 2)
                    return l;
                else
                    return 1;
            }
            if(l == 2)
                return l;
            else
                return 0;
        }
        // Pattern hands return before the meld split, so no pons are recorded for them.
        if(l == 2)
            return l;
        short aword2[] = new short[14];
        // Cleared before recording, since addPon appends from ponCount.
        if(k == 1)
        {
            for(int m4 = 0; m4 < 5; m4++)
            {
                ponTiles[m4] = 0;
                ponKinds[m4] = 0;
            }

            ponCount = 0;
        }
        // Stops at the first segment that fails, since l is then 0.
        for(int j5 = 0; j5 < Scrollable.suitStarts.length - 1 && l != 0; j5++)
        {
            if(segmentCounts[j5] <= 0)
                continue;
            switch(segmentCounts[j5] % 3)
            {
            default:
                break;

            case 0:
                l = checkMelds(sortedTiles, segmentTiles[j5], segmentCounts[j5], k == 1) ? 1 : 0;
                break;

            case 2:
                {
                    // try each pair in the segment as the hand's pair
                    int k5 = 0;
                    boolean flag5 = false;
                    while(k5 < segmentCounts[j5] - 1 && !flag5)
                    {
                        // aword2 keeps this segment's tiles before k5. Tiles from k5+2 on are
                        // shifted down by two, which drops the candidate pair.
                        short word1 = aword2[k5] = sortedTiles[segmentTiles[j5] + k5];
                        if(aword2[k5] == sortedTiles[segmentTiles[j5] + k5 + 1])
                        {
                            int l5 = ponCount;
                            for(int i6 = k5 + 2; i6 < segmentCounts[j5]; i6++)
                                aword2[i6 - 2] = sortedTiles[segmentTiles[j5] + i6];

                            flag5 = checkMelds(aword2, 0, segmentCounts[j5] - 2, k == 1);
                            // The shift wrote over aword2[k5]. Restoring it keeps the prefix right
                            // for the next candidate.
                            aword2[k5] = word1;
                            if(!flag5)
                            {
                                // Other copies of the same tile would leave the same remainder, so
                                // they are skipped. ponCount is rolled back to drop pons the
                                // failed try recorded.
                                for(; word1 == sortedTiles[segmentTiles[j5] + k5] && k5 < segmentCounts[j5] - 1; k5++)
                                    aword2[k5] = sortedTiles[segmentTiles[j5] + k5];

                                ponCount = l5;
                                continue;
                            }
                            if(k == 1)
                                addPon(5, word1);
                        }
                        k5++;
                    }

                    l = flag5 ? 1 : 0;
                    break;
                }
            }
        }

        return l;
    }

    public final int checkAddTile(int i)
    {
        return countSets(hand, meldCount * 3, 14 - meldCount * 3, i, true);
    }

    private boolean isWaitTile(int tile)
    {
        for(int i = 0; i < waitCount; i++)
            if(waitTiles[i] == tile)
                return true;

        return false;
    }

    public final boolean tryKong(int tile)
    {
        boolean flag = false;
        int i1 = meldCount * 3;
        int i2 = 0;
        // upgrade an exposed triplet
        for(int i3 = 0; i3 < meldCount; i3++)
            if(meldKinds[i3] == 2 && meldValues[i3] == tile)
            {
                // The exposed triplet becomes kind 3, and false is returned because no new meld
                // was added.
                removeTile(indexOfTile(tile, hand, i1, 14 - i1), true);
                handSize = 13;
                meldKinds[i3] = 3;
                refreshHand();
                afterKong = true;
                return false;
            }

        for(int i3 = meldCount * 3; i3 < handSize; i3++)
            if(hand[i3] == tile)
                i2++;

        if(i2 >= 4)
        {
            takeTiles(tile, 4);
            addMeld(4, tile);
            handSize = 13;
            // With meldCount 0, takeTiles blanks slots 0–3 and addMeld fills 0–2. This drops slot
            // 3 and sets slot 13 to -1.
            removeTile(meldCount * 3, true);
            refreshHand();
            afterKong = true;
            evaluateGroups(13, true);
            flag = true;
        }
        return flag;
    }

    public final void takePon(int tile)
    {
        takeTiles(tile, 1);
        addMeld(1, tile);
        calledThisTurn = true;
    }

    /**
     * Succeeds only with exactly four sets in total. Recorded sets go after the called melds, and
     * the pair goes to slot 4.
     */
    private boolean checkSpecialComplete()
    {
        if(meldCount + ponCount != 4)
            return false;
        for(int i = 0; i < ponCount; i++)
        {
            meldKinds[meldCount + i] = ponKinds[i];
            meldValues[meldCount + i] = ponTiles[i];
        }

        meldKinds[4] = ponKinds[4];
        meldValues[4] = ponTiles[4];
        return true;
    }

    public final void resetRound()
    {
        statusFlags = 0;
        waitCount = 0;
        handSize = 0;
        threshold = 0;
        for(int i = 0; i < 6; i++)
            tileCounts[i] = 0;

        afterKong = false;
        calledThisTurn = false;
        for(int j = 0; j < 42; j++)
            scores[j] = 0;

        for(int k = 0; k < 14; k++)
        {
            testHand[k] = -1;
            workTiles[k] = -1;
            hand[k] = -1;
            savedHand[k] = -1;
            tileLimits[k] = 3;
        }

        for(int k = 0; k < Scrollable.suitStarts.length - 1; k++)
        {
            segmentCounts[k] = 0;
            segmentTiles[k] = 0;
            sequencePresent[k] = false;
        }

        for(int k = 0; k < 5; k++)
        {
            meldValues[k] = 0;
            meldKinds[k] = 0;
            ponTiles[k] = 0;
            ponKinds[k] = 0;
            matched[k] = false;
        }

        for(int k = 0; k < 13; k++)
            waitTiles[k] = 0;

        meldCount = 0;
        ponCount = 0;
        turnCount = 0;
        callTurn = -1;
        readyHand = false;
        meldCount = 0;
        leftoverCount = 0;
        takenCount = 0;
    }

    /**
     * Returns 4 for a win (pendingSeat set), 0 for a call made, 1 when the player must pick a run,
     * 3 after a four-tile call, and 2 for no call.
     */
    public final int decideCall()
    {
        int i = 2;
        handSize = 14;
        if(callLevel == 8 && checkAddTile(0) != 0)
        {
            board.pendingSeat = playerIndex;
            i = 4;
        }
        if(i == 2)
        {
            if(autoPlay)
            {
                // takeTiles must run before addMeld: it opens the front slots that addMeld writes
                // into.
                takeTiles(groupTiles[winIndex], groupKind[winIndex]);
                addMeld(groupKind[winIndex], groupTiles[winIndex]);
                i = 0;
            } else
            {
                short tile = hand[13];
                switch(callLevel)
                {
                case 1:
                    findSequenceCalls(tile);
                    if(candidateCount == 1)
                    {
                        takePon(discardCandidates[0]);
                        i = 0;
                    } else
                    {
                        selectTileIndices(0);
                        i = 1;
                    }
                    break;

                case 2:
                    takeTiles(tile, 2);
                    addMeld(2, tile);
                    calledThisTurn = true;
                    i = 0;
                    break;

                case 4:
                    takeTiles(tile, 3);
                    addMeld(3, tile);
                    // A four-tile meld uses only three slots, so the leftover opened slot is
                    // removed.
                    removeTile(meldCount * 3, true);
                    afterKong = true;
                    i = 3;
                    break;

                default:
                    break;
                }
            }
        }
        // Only a completed call leaves 14 tiles, which need a discard.
        if(i != 3 && i != 2 && i != 1 && i != 4)
            handSize = 14;
        else
            handSize = 13;
        refreshHand();
        return i;
    }

    public final void selectCallKind()
    {
        int i = 0;
        switch(callLevel)
        {
        default:
            return;

        case 1:
            i = 0;
            break;

        case 2:
            i = 1;
            break;

        case 4:
            i = 2;
            break;

        case 8:
            i = 3;
            break;
        }
        showCallMessage(i);
    }

    public final void showCallMessage(int i)
    {
        String s = null;
        s = board.getText(4 + i);
        board.showMessageAt(MahjongCanvas.menuBoxSizes[playerIndex * 2], MahjongCanvas.menuBoxSizes[playerIndex * 2 + 1], s, 25, 3);
    }

    public final void markMatchingTiles(int i)
    {
        int j = 0;
        selectedIndex = i;
        for(int k = 0; k < handSize && j < 4; k++)
            if(hand[k] == discardCandidates[selectedIndex])
                board.selectionCursor[j++] = k;

        // Unused cursor slots repeat the first one.
        for(; j < 4; j++)
            board.selectionCursor[j] = board.selectionCursor[0];

    }

    public final void selectTileIndices(int i)
    {
        int word0 = 0;
        selectedIndex = i;
        int j = meldCount * 3;
        int k = 13 - j;
        if(discardCandidates[selectedIndex] == hand[13])
            board.selectionCursor[0] = indexOfTile(discardCandidates[selectedIndex] + 1, hand, j, k);
        else
            board.selectionCursor[0] = indexOfTile(discardCandidates[selectedIndex], hand, j, k);
        // s minus t: -2 makes t the top, so the cursors are s and t-1. -1 makes t the middle (s,
        // t+1). 0 makes t the bottom (s+1, t+2).
        switch(discardCandidates[selectedIndex] - hand[13])
        {
        default:
            break;

        case -2:
            word0 = -1;
            break;

        case -1:
            word0 = 1;
            break;

        case 0:
            word0 = 2;
            break;
        }
        board.selectionCursor[1] = indexOfTile(hand[13] + word0, hand, j, k);
    }

    /**
     * Falls back to slot 13 when leftTiles is empty or its tile is not found.
     */
    public final int chooseRandomCandidate()
    {
        discardIndex = -1;
        if(leftCount > 0)
        {
            int i = board.randomInt(leftCount);
            discardIndex = indexOfTile(leftTiles[i], hand, meldCount * 3, 14 - meldCount * 3);
        }
        if(discardIndex < 0)
            discardIndex = 13;
        return discardIndex;
    }

    public final void setHandLimit(int i)
    {
        setTileLimit(i, meldCount * 3, 14 - meldCount * 3);
    }

    private void setScore(int i, int j)
    {
        scores[i] = (short)j;
    }

    private void setGroup(int i, int j, int k, int l)
    {
        groupKind[i] = (short)j;
        groupFrom[i] = (short)k;
        groupTo[i] = (short)l;
    }

    public final void setTileLimit(int i, int j, int k)
    {
        for(int l = j; l < j + k; l++)
            tileLimits[l] = (short)i;

    }

    /**
     * Ascending bubble sort of [i, i+j), in place.
     */
    public static void sortTiles(short aword0[], int i, int j)
    {
        boolean flag;
        do
        {
            flag = false;
            for(int k = i; k < i + j - 1; k++)
                if(aword0[k] > aword0[k + 1])
                {
                    short word0 = aword0[k];
                    aword0[k] = aword0[k + 1];
                    aword0[k + 1] = word0;
                    flag = true;
                }

        } while(flag);
    }

    public final void refreshHand()
    {
        sortTiles(hand, meldCount * 3, handSize - meldCount * 3);
    }

    private void addLeftover(short aword0)
    {
        if(leftoverCount < 14)
            leftovers[leftoverCount++] = aword0;
    }

    public final void tryAutoCall()
    {
        boolean flag = false;
        // Pattern hands record no sets; scoreHand handles them before it reads the meld slots.
        if(countSets(hand, meldCount * 3, 14 - meldCount * 3, 1, true) != 0)
        {
            flag = checkSpecialComplete();
            scoreHand(!flag);
        }
    }

}
