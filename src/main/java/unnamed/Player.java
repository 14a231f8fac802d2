/*
 * Holds one seat's hand and decision state for a two-seat mahjong-style tile game played on a
 * shared MahjongCanvas, which supplies random numbers, the tile pool, the other seat and painting.
 * A hand is planned either as five groups (four sets, with the pair in group slot 4) or, for
 * patterns 6, 9 and 27, as fourteen tiles in allTiles. buildHand reserves those tiles into
 * savedHand, and dealHand copies them into hand with random swaps. The 14-slot hand keeps exposed
 * melds in its first meldCount*3 slots and sorted concealed tiles after them, with slot 13 holding
 * the newest tile. countSets, checkMelds and checkHand test tiles for a complete hand or a
 * one-tile wait, and evaluateGroups compares the hand with the plan; chooseDiscard, chooseItem and
 * decideCall pick moves from those results, and scoreHand fills the 42-entry scores array.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Player
    implements Scrollable
{

    /**
     * One flag per planned group, set by evaluateGroups when the hand already holds that group,
     * either as a matching exposed meld or among the concealed tiles.
     */
    public boolean matched[];
    public boolean sequencePresent[];
    /**
     * Shared game canvas; this seat gets random numbers, the tile pool, the other seats, texts and
     * tile painting from it.
     */
    public MahjongCanvas board;
    /**
     * Up to five tile values offered for a choice: findKongs fills it with four-tile set
     * candidates and findSequenceCalls with run start values. candidateCount says how many entries
     * are valid.
     */
    public int discardCandidates[];
    /**
     * Indexed by score element 0..41. addScore stores the element's multiplier and setScore stores
     * a raw value.
     */
    public short scores[];
    /**
     * Planned tiles the hand already holds, filled by evaluateGroups when rebuild is set;
     * takenCount entries are valid.
     */
    public short taken[];
    /**
     * Tiles the plan still lacks, rebuilt by evaluateGroups. dealHand also appends every tile it
     * sends back to the pool through addLeftover. An automatic seat only reacts to offered tiles
     * listed here.
     */
    public short leftovers[];
    /**
     * The concrete tile of each planned group (the start value for a run), written by
     * tryAssignGroup; -1 until then.
     */
    public short groupTiles[];
    /**
     * groupTo and groupFrom bound the values tryAssignGroup may pick from. A from of 0 means a
     * random pick inside the segment named by to, or anywhere when to is also 0.
     */
    public short groupTo[];
    public short groupFrom[];
    /**
     * 0 lets tryAssignGroup choose run or triplet, 1 is a run, 2 a triplet and 5 the pair, which
     * generateHand keeps in slot 4.
     */
    public short groupKind[];
    /**
     * Tiles reserved from the pool for the planned hand: three per group slot, or one per allTiles
     * entry. dealHand starts from a copy of it.
     */
    public short savedHand[];
    /**
     * Slots 0..meldCount*3-1 hold exposed melds laid out by addMeld. Later slots hold the
     * concealed tiles, sorted by refreshHand up to handSize. -1 marks an empty slot.
     */
    public short hand[];
    /**
     * Paint mode of each hand slot, passed to board.paintTile. resetRound sets every slot to 3,
     * and finishTurn sets declared tiles to 2.
     */
    public short tileModes[];
    /**
     * segmentCounts and segmentTiles give, for each suitStarts segment, how many of countSets'
     * sorted tiles fall in it and at which offset they start.
     */
    public short segmentCounts[];
    public short segmentTiles[];
    /**
     * Copy of matched that evaluateWinTile restores after a trial evaluateGroups call.
     */
    public boolean savedMatched[];
    /**
     * Scratch for countSets: the input tiles sorted at the same offsets as the input.
     */
    public short sortedTiles[];
    /**
     * ponTiles and ponKinds hold the split recorded by countSets in mode 1 through addPon: sets in
     * slots 0..ponCount-1 and the pair in slot 4. checkSpecialComplete copies them into the meld
     * arrays.
     */
    public short ponTiles[];
    public short ponKinds[];
    /**
     * Scratch copy of hand tiles shared by evaluateGroups, scoreHand and checkMelds, with used
     * tiles set to -1. A call to one of them overwrites whatever another left here.
     */
    public short workTiles[];
    /**
     * Concealed tiles plus a trial tile in slot 13, built by evaluateWinTile.
     */
    public short testHand[];
    /**
     * meldValues and meldKinds hold five sets. Slots 0..meldCount-1 are exposed melds; after
     * checkSpecialComplete the rest of the split follows, with the pair in slot 4. Kind 1 is a run
     * starting at the value, 2 a triplet, and 3 and 4 are four-tile sets.
     */
    public short meldValues[];
    public short meldKinds[];
    /**
     * Per-item counters. A nonzero entry blocks that option in chooseItem and makes paintMarkers
     * draw its frame.
     */
    public byte activeItems[];
    /**
     * Tiles that no planned group uses, rebuilt by evaluateGroups; chooseDiscard tries them first.
     */
    public short leftTiles[];
    /**
     * The fourteen tiles planned for patterns 6, 9 and 27, filled by generateHand and reserved by
     * fillFromPool.
     */
    public short allTiles[];
    /**
     * Tiles that would complete this seat's hand, recorded by checkHand. Only the first waitCount
     * entries are valid, and other seats read them through isWaitTile.
     */
    public short waitTiles[];
    public boolean autoPlay;
    /**
     * Set when a tile is claimed into a meld and cleared by finishTurn. scoreHand counts a win as
     * selfDrawn only when this seat is active and nothing was claimed.
     */
    public boolean calledThisTurn;
    /**
     * Set after a four-tile set is made and cleared by finishTurn and chooseDiscard; scoreHand
     * adds element 35 when it is set on a selfDrawn win.
     */
    public boolean afterKong;
    /**
     * Set by chooseDiscard when the chosen discard should declare the hand; finishTurn checks it
     * and clears it.
     */
    public boolean readyHand;
    /**
     * Set by checkCanCall when discarding targetTile leaves a ready hand.
     */
    public boolean canCall;
    public boolean isSpecial;
    /**
     * Tile whose discard leaves a ready hand, or -1 when checkCanCall found none.
     */
    public int targetTile;
    public int tilesDrawn;
    /**
     * Bitmask from evaluateWinTile: 8 means the offered tile completes the hand, 4 three copies
     * are held, 2 a pair is held, and 1 a run can be formed.
     */
    public int resultFlags;
    public int turnCount;
    /**
     * The largest single flag in resultFlags, set by computeCallLevel.
     */
    public int callLevel;
    /**
     * Planned group that the last offered tile newly completes; an automatic seat claims it in
     * decideCall.
     */
    public int winIndex;
    public int level;
    public int playerIndex;
    public int maxTime;
    /**
     * turnCount at which the hand was declared, or -1 before that. Set by finishTurn.
     */
    public int callTurn;
    public int elapsed;
    public int candidateCount;
    public int selectedIndex;
    /**
     * When bit 0 is set, other seats' chooseDiscard avoids tiles in this seat's waitTiles, and
     * paintRange paints this seat's concealed tiles in mode 1.
     */
    public int statusFlags;
    /**
     * maxSwaps and minSwaps bound the random swapCount in generateHand; computeSwapBounds sets
     * them.
     */
    public int maxSwaps;
    public int minSwaps;
    public int takenCount;
    public int leftoverCount;
    /**
     * Plan chosen by setHandType; it selects the case in generateHand.
     */
    public int patternId;
    public int ponCount;
    /**
     * Hand slot chosen for discarding, or -1 when none is chosen.
     */
    public int discardIndex = -1;
    /**
     * How many random kept tiles dealHand trades for fresh pool draws.
     */
    public int swapCount;
    /**
     * Number of exposed melds; meldCount*3 is the first concealed slot.
     */
    public int meldCount;
    public int itemsUsed;
    public int leftCount;
    public int handSize;
    /**
     * Last pattern countSets recognised: 27 for pairs, 9 for one-suit pairs, 6 for the terminal
     * set. Read by checkHand and evaluateGroups.
     */
    public short handPattern;
    /**
     * The unpaired or missing tile that countSets finds for patterns 27 and 6, or -1. checkHand
     * turns it into a wait.
     */
    public short pendingDiscard;
    /**
     * Number of valid entries in waitTiles.
     */
    public int waitCount;

    public Player(MahjongCanvas canvas, int seat, boolean autoPlay)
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
        board = canvas;
        playerIndex = seat;
        this.autoPlay = autoPlay;
        // initArrays runs after the fields are set; it replaces the null scores with a 42-entry
        // array and zeroes elapsed again.
        initArrays();
    }

    /**
     * Keeps only the highest flag in resultFlags. Three copies held sets flags 4 and 2, so
     * resultFlags 6 gives callLevel 4.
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
     * Looks for a discard that leaves a ready hand. It only looks before the hand is declared and
     * while every exposed meld is kind 4, which is also true with no melds. findDiscardIndex(true)
     * records the waits of that hand as well.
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
                // canCall is set only when a discard was found and isValidWin accepts it.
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
     * Picks the slot an automatic seat discards. After declaring, it always discards slot 13. If
     * checkCanCall found a ready discard, that tile is chosen and readyHand asks finishTurn to
     * declare. Otherwise it tries a random leftTiles entry, then a random concealed slot, then a
     * forward scan of the concealed slots. Each of these steps skips tiles that an opponent with
     * status bit 0 waits on.
     */
    public final int chooseDiscard()
    {
        if(callTurn >= 0)
        {
            discardIndex = 13;
            return discardIndex;
        }
        readyHand = isAllKongs() ? canCall : false;
        if(readyHand)
        {
            // The search covers the concealed slots including slot 13. If targetTile is not found,
            // slot 13 is used.
            discardIndex = indexOfTile(targetTile, hand, meldCount * 3, 14 - meldCount * 3);
            if(discardIndex < 0)
                discardIndex = 13;
            return discardIndex;
        }
        afterKong = false;
        // chooseRandomCandidate already falls back to slot 13 when leftTiles is empty or its tile
        // is not in the hand.
        discardIndex = chooseRandomCandidate();
        boolean safe = false;
        int leftIndex = 0;
        // avoid discarding a tile another ready seat is waiting on
        while(discardIndex >= 0 && !safe)
        {
            safe = true;
            int waitingSeat = -1;
            // Only seats 0 and 1 are checked, and this seat is skipped. waitingSeat records the
            // first opponent that waits on the tile.
            for(int l = 0; l < 2; l++)
            {
                if(l == playerIndex || (board.seats[l].statusFlags & 1) == 0 || !board.seats[l].isWaitTile(hand[discardIndex]))
                    continue;
                safe = false;
                waitingSeat = l;
                break;
            }

            if(safe)
                continue;
            // On a hit, the next leftTiles entry that waitingSeat does not wait on is tried, and
            // the while loop rechecks it against every seat. If no entry is left, or the entry is
            // not found in the hand, discardIndex ends at -1.
            discardIndex = -1;
            // leftIndex carries over between passes, so no leftTiles entry is tried twice.
            for(; leftIndex < leftCount; leftIndex++)
            {
                if(board.seats[waitingSeat].isWaitTile(leftTiles[leftIndex]))
                    continue;
                discardIndex = indexOfTile(leftTiles[leftIndex], hand, meldCount * 3, 14 - meldCount * 3);
                break;
            }

        }
        // Second fallback: a random concealed slot, then a scan up from the first concealed slot.
        // As in the first loop, i1 carries over, so each slot is tried at most once. Example: with
        // meldCount 1 and an unsafe random slot 9, slots 3, 4 and so on are tried until one is not
        // a wait of that seat.
        if(discardIndex < 0)
        {
            int i1 = meldCount * 3;
            discardIndex = board.randomInt(14 - i1) + i1;
            boolean concealedSafe = false;
            while(discardIndex >= 0 && !concealedSafe)
            {
                concealedSafe = true;
                int waitingSeat = -1;
                for(int l1 = 0; l1 < 2; l1++)
                {
                    if(l1 == playerIndex || (board.seats[l1].statusFlags & 1) == 0 || !board.seats[l1].isWaitTile(hand[discardIndex]))
                        continue;
                    concealedSafe = false;
                    waitingSeat = l1;
                    break;
                }

                if(concealedSafe)
                    continue;
                discardIndex = -1;
                for(; i1 < 14; i1++)
                {
                    if(board.seats[waitingSeat].isWaitTile(hand[i1]))
                        continue;
                    discardIndex = i1;
                    break;
                }

            }
        }
        // Last resort: a random concealed slot, taken without checking any seat's waits.
        if(discardIndex < 0)
        {
            int j1 = meldCount * 3;
            discardIndex = board.randomInt(14 - j1) + j1;
        }
        return discardIndex;
    }

    /**
     * limit moves from itemLevels at elapsed 0 to itemWeights at maxTime. With 80 and 20, maxTime
     * 100 and elapsed 25, limit = 60*75/100 + 20 = 65. maxTime must not be 0, and level must be at
     * least 2.
     */
    public final int chooseItem(boolean canWin)
    {
        int levelIndex = level - 2;
        byte startLimit = MahjongCanvas.itemLevels[levelIndex];
        byte endLimit = MahjongCanvas.itemWeights[levelIndex];
        int limit;
        // When elapsed passes maxTime, the blend falls below endLimit and is clamped back up to
        // it.
        if((limit = ((startLimit - endLimit) * (((maxTime - elapsed) * 100) / maxTime)) / 100 + endLimit) < endLimit)
            limit = endLimit;
        // Once itemsUsed reaches the limit, no item is chosen.
        if(itemsUsed >= limit)
            return -1;
        // One roll is shared by every option, so the first option whose conditions all hold is
        // returned. With chance 40 and roll 25, any option with its bits and state in place
        // qualifies, and the order 4, 3, 2, 0, 1, 5 decides which one.
        int chance = computeItemChance();
        int roll = board.randomInt(100);
        // The rival is the other of the two seats.
        Player rival = board.seats[1 - playerIndex];
        // Each option needs its bit in itemMasks and a random roll under computeItemChance.
        // Options 2, 0, 1 and 5 also need their activeItems slot at zero.
        if((MahjongCanvas.itemMasks[levelIndex] & 0x10) != 0 && turnCount == 0 && playerIndex == board.dealer && roll < chance)
            return 4;
        if((MahjongCanvas.itemMasks[levelIndex] & 8) != 0 && turnCount >= 3 && roll < chance && callTurn < 0 && !canWin)
            return 3;
        if((MahjongCanvas.itemMasks[levelIndex] & 4) != 0 && activeItems[2] == 0 && (rival.callTurn >= 0 || turnCount == 0) && roll < chance)
            return 2;
        if((MahjongCanvas.itemMasks[levelIndex] & 1) != 0 && activeItems[0] == 0 && (rival.callTurn == rival.turnCount || turnCount == 0) && roll < chance)
            return 0;
        if((MahjongCanvas.itemMasks[levelIndex] & 2) != 0 && activeItems[1] == 0 && (callTurn >= 0 || canCall) && roll < chance)
            return 1;
        if((MahjongCanvas.itemMasks[levelIndex] & 0x20) != 0 && activeItems[5] == 0 && (callTurn >= 0 || canCall) && roll < chance)
            return 5;
        return -1;
    }

    /**
     * Records one set of a countSets split in ponKinds and ponTiles. Sets fill slots 0..3 in order
     * and ponCount counts them. With four sets held, a further set is refused and false is
     * returned; a pair is still accepted and is never counted.
     */
    private boolean addPon(int kind, int tile)
    {
        if(ponCount >= 5)
            return false;
        if(ponCount == 4 && kind != 5)
            return false;
        // the pair is always kept in the last slot
        if(kind == 5)
        {
            ponKinds[4] = (short)kind;
            ponTiles[4] = (short)tile;
        } else
        {
            ponKinds[ponCount] = (short)kind;
            ponTiles[ponCount] = (short)tile;
            ponCount++;
        }
        return true;
    }

    /**
     * Exposes a meld: records its kind and value, then writes its three tiles into hand slots
     * meldCount*3 to meldCount*3+2, stepping the value for a run. Example: with meldCount 1, a run
     * at 12 writes 12, 13 and 14 into slots 3 to 5. Callers free those slots first with takeTiles.
     * A pair kind or a fifth meld is refused.
     */
    private boolean addMeld(int kind, int tile)
    {
        if(meldCount >= 4)
            return false;
        if(kind == 5)
            return false;
        meldKinds[meldCount] = (short)kind;
        meldValues[meldCount] = (short)tile;
        for(int j = meldCount * 3; j <= meldCount * 3 + 2; j++)
        {
            hand[j] = (short)tile;
            if(kind == 1)
                tile++;
        }

        meldCount++;
        return true;
    }

    /**
     * Matches the first count tiles against the five planned groups in groupKind/groupTiles. With
     * rebuild set it rebuilds taken (tiles that already fit), leftovers (tiles the groups still
     * lack) and leftTiles (tiles no group uses). With rebuild clear only matched changes.
     */
    public final void evaluateGroups(int count, boolean rebuild)
    {
        if(rebuild)
        {
            leftoverCount = 0;
            takenCount = 0;
        }
        // workTiles starts as a copy of the first count slots. Each tile a group uses is set to
        // -1, so no tile serves two groups.
        for(int j = 0; j < count; j++)
            workTiles[j] = hand[j];

        // k is the first concealed slot and l the number of concealed slots searched.
        int k = meldCount * 3;
        int l = count - k;
        if(!isSpecial)
        {
            // A group is matched when an exposed meld has the same value and kind; that meld's
            // three slots are then cleared. Planned groups are only kinds 1, 2 or 5 after
            // tryAssignGroup, so four-tile melds (kinds 3 and 4) never match here.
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
                // Each pass only searches groups that are of that pass's kind and not yet matched.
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

                    // A run is matched only when all three values are present; a partial run
                    // clears nothing.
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
                    // A triplet or pair that found only some copies puts them back, so those tiles
                    // stay free for other groups and for the count of missing tiles below.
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

            // For each unmatched group, every tile it needs is looked up again. A free copy is
            // marked used and listed in taken; a missing one goes to leftovers. Example: an
            // unmatched run at 5 with only 5 and 7 free gives taken 5, 7 and leftover 6.
            for(int k1 = 0; k1 < 5; k1++)
                if(!matched[k1])
                {
                    short tile = groupTiles[k1];
                    for(int i1 = 0; i1 < (groupKind[k1] != 5 ? 3 : 2); i1++)
                    {
                        int j3;
                        if((j3 = indexOfTile(tile, workTiles, k, l)) >= 0)
                        {
                            workTiles[j3] = -1;
                            if(rebuild)
                                taken[takenCount++] = tile;
                        } else
                        if(rebuild)
                            leftovers[leftoverCount++] = tile;
                        if(groupKind[k1] == 1)
                            tile++;
                    }

                }

        } else
        if(rebuild && meldCount == 0)
        {
            // Pattern hands are rebuilt only with no exposed melds. handPattern 6 and 9 compare
            // the hand with a target list, and 27 pairs up adjacent tiles.
            short targets[] = null;
            switch(handPattern)
            {
            default:
                break;

            case 6:
                targets = Scrollable.terminalTiles;
                break;

            case 9:
                targets = savedHand;
                break;

            case 27:
                // Adjacent equal tiles form a pair and are taken; a tile without its twin becomes
                // a leftover. Example: 2, 2, 3, 5, 5 gives taken 2, 2, 5, 5 and leftover 3. With
                // three equal tiles, the third one becomes a leftover.
                int l1 = 0;
                while(l1 < count - 1)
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

                // When the loop stops on the last tile, that tile had no partner to compare with,
                // so it is a leftover too.
                if(l1 < count)
                    leftovers[leftoverCount++] = workTiles[count - 1];
                break;
            }
            // A merge over the hand and the target list in ascending order. Equal values are
            // taken, a hand value above the target skips that target, and a lower hand value is a
            // leftover. Example: hand 1, 1, 9 against targets 1, 9 takes 1 and 9 and leaves the
            // second 1. Both lists must be ascending.
            if(targets != null)
            {
                int j1 = 0;
                int k4 = 0;
                while(k4 < count && j1 < targets.length)
                    if(hand[k4] == targets[j1])
                    {
                        taken[takenCount++] = hand[k4];
                        workTiles[k4] = -1;
                        k4++;
                        j1++;
                    } else
                    if(hand[k4] > targets[j1])
                        j1++;
                    else
                        leftovers[leftoverCount++] = hand[k4++];

                // Hand tiles after the last target are all leftovers.
                for(; k4 < count; k4++)
                    leftovers[leftoverCount++] = hand[k4];

            }
        }
        // Any tile still not -1 belongs to no group and becomes a leftTiles entry.
        if(rebuild)
        {
            leftCount = 0;
            for(int l2 = 0; l2 < count; l2++)
                if(workTiles[l2] != -1)
                    leftTiles[leftCount++] = workTiles[l2];

            // With 13 tiles, checkHand records the waits of the concealed part; an evaluation of
            // all 14 tiles skips this.
            if(count != 14)
                checkHand(hand, k, l, true);
            return;
        }
    }

    /**
     * Copies savedHand into hand, then trades swapCount random kept slots for fresh pool draws and
     * shuffles the kept tiles. Every tile sent back to the pool is also appended to leftovers. The
     * result is whether the pool took the returned tile of a seat that is not board.dealer; for
     * board.dealer it is always true.
     */
    public final boolean dealHand()
    {
        boolean ok = true;
        for(int i = 0; i < 14; i++)
            hand[i] = savedHand[i];

        int kept = 14;
        leftoverCount = 0;
        // A seat that is not dealer returns one tile and keeps 13. If returning fails, no
        // swaps happen.
        if(board.dealer != playerIndex)
        {
            int returnedSlot = board.randomInt(14);
            if(ok = board.addPoolTile(hand[returnedSlot]))
            {
                addLeftover(hand[returnedSlot]);
                removeTile(returnedSlot, true);
            }
            // kept drops to 13 even when the pool refuses the tile, but then the swaps and the
            // shuffle are skipped.
            kept--;
            // generateHand gives pattern 21 a swapCount of 1; for a seat that is not board.dealer
            // it becomes 0 here.
            if(patternId == 21)
                swapCount = 0;
        }
        if(ok)
        {
            // replace random tiles with fresh draws
            for(int l = 0; l < swapCount; l++)
            {
                // The slot is chosen among the kept tiles only, and the new tile is drawn before
                // the old tile goes back to the pool.
                int slot = board.randomInt(kept);
                short drawn = board.drawPoolTile(-1);
                board.addPoolTile(hand[slot]);
                addLeftover(hand[slot]);
                hand[slot] = drawn;
            }

            board.shuffle(hand, 0, kept);
            return ok;
        }
        return ok;
    }

    /**
     * Sets the bounds that generateHand draws swapCount from. The defaults 6 and 9 hold unless the
     * seat is automatic and time remains. Then both drop by 2*(maxTime-elapsed)/maxTime in whole
     * steps, from 0 up to 2 as elapsed falls to 0. Example: maxTime 100 and elapsed 25 give
     * 150/100 = 1, so the bounds are 5 and 8. The clamps keep minSwaps in 4..6 and maxSwaps in
     * 7..9.
     */
    public final void computeSwapBounds()
    {
        minSwaps = 6;
        maxSwaps = 9;
        if(autoPlay && elapsed < maxTime)
        {
            minSwaps = 6 - (2 * (maxTime - elapsed)) / maxTime;
            maxSwaps = 9 - (2 * (maxTime - elapsed)) / maxTime;
        }
        if(minSwaps < 4)
            minSwaps = 4;
        if(minSwaps > 6)
            minSwaps = 6;
        if(maxSwaps < 7)
            maxSwaps = 7;
        if(maxSwaps > 9)
            maxSwaps = 9;
    }

    /**
     * Fills scores for a completed hand held in hand and, for set-based hands, in meldValues and
     * meldKinds with the pair in slot 4. Elements set through addScore hold their multiplier,
     * while elements 39 and 40 hold raw counts. Pattern hands (seven pairs or the terminal set)
     * return right after their own elements. The result is always 0; callers read scores.
     */
    private int scoreHand(boolean incomplete)
    {
        for(int i = 0; i < 42; i++)
            scores[i] = 0;

        // the winning tile came from this seat's own draw
        boolean selfDrawn = board.activeSeat == playerIndex && !calledThisTurn;
        // On the first turn with nothing exposed: element 0 for a selfDrawn win by board.dealer,
        // element 2 for a selfDrawn win by another seat, otherwise element 1.
        if(meldCount == 0 && turnCount == 0)
        {
            if(selfDrawn)
                addScore(playerIndex == board.dealer ? 0 : 2);
            else
                addScore(1);
        }
        if(selfDrawn)
            addScore(38);
        // After declaring: element 21 when board.dealer declared on turn 0 with no melds, element
        // 36 otherwise. Element 37 is added when the win comes on the turn right after declaring.
        if(callTurn >= 0)
        {
            if(board.dealer == playerIndex && callTurn == 0 && meldCount == 0)
                addScore(21);
            else
                addScore(36);
            if(turnCount == callTurn + 1)
                addScore(37);
        }
        // From turn 29 on, element 33 or element 34 is added, depending on selfDrawn.
        if(turnCount >= 29)
            addScore(selfDrawn ? 33 : 34);
        boolean patternHand = false;
        boolean allTerminals = true;
        for(int j = 0; j < 14; j++)
            workTiles[j] = hand[j];

        // Sorting puts copies side by side, so seven pairs means each even offset equals the slot
        // after it.
        sortTiles(workTiles, 0, 14);
        // seven pairs check
        boolean sevenPairs = meldCount == 0;
        for(int j1 = 0; j1 < 14 && sevenPairs; j1 += 2)
            if(workTiles[j1] != workTiles[j1 + 1])
                sevenPairs = false;

        if(!sevenPairs)
        {
            // Each tile uses one unused terminalTiles entry, with one extra copy allowed
            // (extraCopies). Any other tile clears allTerminals.
            int unusedTerminals[] = new int[Scrollable.terminalTiles.length];
            for(int i1 = 0; i1 < Scrollable.terminalTiles.length; i1++)
                unusedTerminals[i1] = Scrollable.terminalTiles[i1];

            int extraCopies = 0;
            for(int i2 = 0; i2 < 14 && allTerminals; i2++)
            {
                boolean wasUnused = false;
                for(int j2 = 0; j2 < unusedTerminals.length; j2++)
                    if(workTiles[i2] == unusedTerminals[j2])
                    {
                        wasUnused = true;
                        unusedTerminals[j2] = -1;
                        break;
                    }

                if(!wasUnused)
                    if(extraCopies == 0)
                    {
                        boolean isTerminal = false;
                        for(int k2 = 0; k2 < Scrollable.terminalTiles.length; k2++)
                            if(workTiles[i2] == Scrollable.terminalTiles[k2])
                            {
                                isTerminal = true;
                                extraCopies++;
                                break;
                            }

                        if(!isTerminal)
                            allTerminals = false;
                    } else
                    {
                        allTerminals = false;
                    }
            }

            // All tiles fitted the terminal set, so element 6 is added and the hand is scored as a
            // pattern.
            if(allTerminals)
            {
                addScore(6);
                patternHand = true;
            }
        } else
        {
            // The first pair must be one above its suit start, and each later pair one above the
            // previous, all in one suit below 28. Example: in the suit starting at 1, pairs 2
            // through 8 qualify. That gives element 9; any other seven pairs gives element 27.
            boolean consecutivePairs = true;
            int suitFirst;
            if((suitFirst = suitStart(workTiles[0])) >= 28 || workTiles[0] - suitFirst != 1)
                consecutivePairs = false;
            for(int l1 = 0; l1 < 12 && consecutivePairs; l1 += 2)
                if(workTiles[l1] != workTiles[l1 + 2] - 1 || suitStart(workTiles[l1 + 2]) != suitFirst)
                    consecutivePairs = false;

            addScore(consecutivePairs ? 9 : 27);
            patternHand = true;
        }
        if(patternHand)
        {
            if(sevenPairs)
            {
                int l;
                // l finds the first tile outside tile 0's suit. All 14 tiles in one suit add
                // element 15. If the first outside tile has suitStart 28 or more, all later tiles
                // do too because they are sorted, and element 17 is added.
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
            return 0;
        }
        boolean tripletChain = false;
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
        int runCounts[] = new int[35];
        int tripletCounts[] = new int[35];
        boolean tripletOnWinTile = false;
        // One pass over the five sets. Each set, the pair in slot 4 included, adds to its suit
        // count or to honors. The pair stops there; the other sets are also sorted into runs or
        // triplets.
        for(int l5 = 0; l5 < 5; l5++)
        {
            int setSuit;
            switch(setSuit = suitStart(meldValues[l5]))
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
                // A run touches a suit end when it starts at the suit start or at start+6.
                if(setSuit < 28 && (meldValues[l5] == setSuit || meldValues[l5] == setSuit + 6))
                    terminals++;
                sequences++;
                runCounts[meldValues[l5]]++;
                break;

            default:
                // Any kind other than a run counts as a triplet; it is terminal at the suit start
                // or at start+8. Exposed triplets other than kind 4 count as open.
                if(setSuit < 28 && (meldValues[l5] == setSuit || meldValues[l5] == setSuit + 8))
                {
                    terminals++;
                    terminalTriplets++;
                }
                tripletCounts[meldValues[l5]]++;
                triplets++;
                if(l5 < meldCount && meldKinds[l5] != 4)
                    openTriplets++;
                // A concealed triplet on the winning tile hand[13] needed that tile when the other
                // concealed slots hold fewer than three copies of it. When the tile was not
                // selfDrawn, the triplet counts as open.
                if(l5 >= meldCount && meldValues[l5] == hand[13])
                {
                    int copies = 0;
                    for(int i7 = meldCount * 3; i7 < 13; i7++)
                        if(hand[i7] == hand[13])
                            copies++;

                    if(copies < 3)
                    {
                        tripletOnWinTile = true;
                        if(!selfDrawn)
                            openTriplets++;
                    }
                }
                // windTriplets counts triplets valued 28 to 31, and dragonTriplets those valued 32
                // to 34.
                if(meldValues[l5] >= 28 && meldValues[l5] < 32)
                    windTriplets++;
                if(meldValues[l5] >= 32 && meldValues[l5] < 35)
                    dragonTriplets++;
                break;
            }
        }

        int suitCount = 0;
        if(suit1 > 0)
            suitCount++;
        if(suit2 > 0)
            suitCount++;
        if(suit3 > 0)
            suitCount++;
        short pairTile;
        int pairSuit = suitStart(pairTile = meldValues[4]);
        boolean shiftedChain = false;
        int winSuit;
        // In this layout (three triplets, one run, the pair and a run three below the winning tile)
        // the triplet is not counted as open. shiftedChain also needs one suit, no wind triplets
        // and triplets four and five below.
        if(tripletOnWinTile && (winSuit = suitStart(hand[13])) < 28 && hand[13] - winSuit >= 3 && triplets == 3 && sequences == 1 && pairTile == hand[13] - 3 && runCounts[hand[13] - 3] > 0)
        {
            if(!selfDrawn)
                openTriplets--;
            if(windTriplets == 0 && suitCount == 1 && triplets == 3 && sequences == 1 && hand[13] - winSuit >= 5 && tripletCounts[hand[13] - 4] > 0 && tripletCounts[hand[13] - 5] > 0)
                shiftedChain = true;
        }
        // A pair at either end of its suit counts as one more terminal.
        if(pairSuit < 28 && (meldValues[4] == pairSuit || meldValues[4] == pairSuit + 8))
        {
            terminals++;
            terminalPair++;
        }
        // From here on, each addScore sets one element when its condition holds. A second addScore
        // for the same element stores the same value again, so one element never stacks.
        if(windTriplets == 4)
            addScore(3);
        if(windTriplets == 3 && pairSuit >= 28 && pairSuit < 32)
            addScore(4);
        if(dragonTriplets == 3)
            addScore(5);
        if(dragonTriplets == 2 && pairSuit >= 32 && pairSuit < 35)
            addScore(16);
        if(honors == 5)
            addScore(14);
        if(suitCount == 1)
            addScore(honors == 0 ? 15 : 17);
        // All four sets are suited runs: element 30 is added when some run starts on the winning
        // tile, or ends on it with its start at most six above its suit start.
        if(sequences == 4 && honors == 0)
        {
            boolean runEndWait = false;
            for(int k8 = 0; k8 < 4; k8++)
            {
                int i9 = meldValues[k8] - suitStart(meldValues[k8]);
                if(meldValues[k8] == hand[13] || i9 <= 6 && meldValues[k8] + 2 == hand[13])
                {
                    runEndWait = true;
                    break;
                }
            }

            if(runEndWait)
                addScore(30);
        }
        // triplets minus openTriplets is the number of concealed triplets: three give element 18
        // and four give element 12.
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
        if(shiftedChain)
            addScore(19);
        // Element 12 is added for a selfDrawn, fully concealed hand with a suited pair below
        // start+6, one triplet and three runs, where one run starts on the pair value and two
        // start one above it.
        if(selfDrawn && meldCount == 0 && pairSuit < 28 && pairTile < pairSuit + 6 && triplets == 1 && sequences == 3 && runCounts[pairTile] == 1 && runCounts[pairTile + 1] == 2)
            addScore(12);
        // Four triplets give element 28 unless element 18 was set above.
        if(triplets == 4 && scores[18] == 0)
            addScore(28);
        // Element 8 is added when all five sets, the pair included, have values in greenTiles, and
        // element 10 when all are in honorTiles. Each scan stops once its flag is false.
        if(triplets == 4)
        {
            boolean allGreen = true;
            boolean allHonors = true;
            for(int j7 = 0; j7 < 5 && (allGreen || allHonors); j7++)
            {
                boolean green = false;
                boolean honor = false;
                for(int j9 = 0; j9 < Scrollable.greenTiles.length && allGreen; j9++)
                    if(meldValues[j7] == Scrollable.greenTiles[j9])
                        green = true;

                for(int k9 = 0; k9 < Scrollable.honorTiles.length && allHonors; k9++)
                    if(meldValues[j7] == Scrollable.honorTiles[k9])
                        honor = true;

                if(!green)
                    allGreen = false;
                if(!honor)
                    allHonors = false;
            }

            if(allGreen)
                addScore(8);
            if(allHonors)
                addScore(10);
        }
        // No set touches a suit end and none is an honor: element 31.
        if(terminals == 0 && honors == 0)
            addScore(31);
        // Every set is a terminal triplet, the terminal pair or an honor: element 7 without
        // honors, or element 23 when there are both honors and terminals.
        if(terminalTriplets + terminalPair + honors == 5)
        {
            if(honors == 0)
                addScore(7);
            if(honors != 0 && terminals > 0)
                addScore(23);
        }
        // All five sets touch suit ends: element 20. Otherwise a mix of suit ends and honors gets
        // element 25, unless element 23 was set.
        if(terminals == 5)
            addScore(20);
        else
        if(terminals + honors == 5 && honors > 0 && terminals > 0 && scores[23] == 0)
            addScore(25);
        if(afterKong && selfDrawn)
            addScore(35);
        // The same offset l8 in all three suits starting at 1, 10 and 19: element 29 for runs
        // there and element 22 for triplets.
        for(int l8 = 0; l8 < 9; l8++)
        {
            if(runCounts[1 + l8] > 0 && runCounts[10 + l8] > 0 && runCounts[19 + l8] > 0)
                addScore(29);
            if(tripletCounts[1 + l8] > 0 && tripletCounts[10 + l8] > 0 && tripletCounts[19 + l8] > 0)
                addScore(22);
        }

        // Runs starting at start, start+3 and start+6 of one suit add element 26. Element 13 is
        // added too when one of the values 28 and 31 is a triplet and the other is the pair. Only
        // the first such suit is scored.
        for(int m = 0; m < 3; m++)
        {
            if(runCounts[Scrollable.suitStarts[m]] <= 0 || runCounts[Scrollable.suitStarts[m] + 3] <= 0 || runCounts[Scrollable.suitStarts[m] + 6] <= 0)
                continue;
            addScore(26);
            if(tripletCounts[28] > 0 && meldValues[4] == 31 || tripletCounts[31] > 0 && meldValues[4] == 28)
                addScore(13);
            break;
        }

        // repeatedRuns counts run starts held two to four times. longestChain is the longest chain
        // of triplets on consecutive values in a suit, up to 4 (3 from start+6).
        int repeatedRuns = 0;
        int longestChain = 0;
        for(int k0 = 0; k0 < 3; k0++)
        {
            for(int j8 = 0; j8 < 7; j8++)
            {
                switch(runCounts[Scrollable.suitStarts[k0] + j8])
                {
                case 2:
                case 3:
                case 4:
                    repeatedRuns++;
                    break;

                default:
                    break;
                }
                if(tripletCounts[Scrollable.suitStarts[k0] + j8] > 0)
                {
                    int chainLimit = j8 == 6 ? 3 : 4;
                    int chainLength;
                    for(chainLength = 1; chainLength < chainLimit && tripletCounts[Scrollable.suitStarts[k0] + j8 + chainLength] > 0; chainLength++);
                    if(chainLength > longestChain)
                        longestChain = chainLength;
                }
            }

        }

        // A chain of three adds element 19 and a chain of four adds element 11. Either one sets
        // tripletChain, which skips the repeated-run and concealed-row checks below.
        switch(longestChain)
        {
        case 3:
            addScore(19);
            tripletChain = true;
            break;

        case 4:
            addScore(11);
            tripletChain = true;
            break;

        default:
            break;
        }
        // setScore overwrites, so setting element 19 again here keeps the same value.
        if(shiftedChain)
            addScore(19);
        if(!tripletChain)
        {
            // One repeated run start adds element 32, and two add element 24.
            switch(repeatedRuns)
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
            // With at least three concealed triplets and three or more of the five sets in one
            // suit, each window of three consecutive values in that suit is checked. Element 32 is
            // added when all three values are triplets held concealed as kind 2 in meld slots
            // meldCount to 3.
            if(triplets - openTriplets >= 3 && (suit1 >= 3 || suit2 >= 3 || suit3 >= 3))
            {
                int tripletSuit = suit1 >= 3 ? 1 : suit2 >= 3 ? 10 : 19;
                for(int l10 = 0; l10 < 7; l10++)
                {
                    boolean concealedRow = true;
                    for(int m8 = tripletSuit + l10; m8 <= tripletSuit + l10 + 2 && concealedRow; m8++)
                        if(tripletCounts[m8] != 0)
                        {
                            boolean concealed = false;
                            for(int i11 = meldCount; i11 < 4; i11++)
                                if(meldKinds[i11] == 2 && meldValues[i11] == m8)
                                {
                                    concealed = true;
                                    break;
                                }

                            concealedRow = concealed;
                        } else
                        {
                            concealedRow = false;
                        }

                    if(concealedRow)
                    {
                        addScore(32);
                        break;
                    }
                }

            }
        }
        // dragonTriplets is reused as the count for element 40. It gains one for a triplet at 29,
        // and one for a triplet at 28 unless this is seat 0.
        int bonusCount = 0;
        if(tripletCounts[29] > 0)
            dragonTriplets++;
        if(tripletCounts[28] > 0 && playerIndex != 0)
            dragonTriplets++;
        setScore(40, dragonTriplets);
        // tile following the indicator, wrapping inside its suit
        int bonusTile = board.drawnTile + 1;
        int indicatorSuit;
        if((indicatorSuit = suitStart(board.drawnTile)) < 28)
        {
            if(suitStart(bonusTile) != indicatorSuit)
                bonusTile = suitStart(board.drawnTile);
        } else
        if(bonusTile == 32)
            bonusTile = 28;
        else
        if(bonusTile == 35)
            bonusTile = 32;
        // Each hand tile equal to drawnTile or to the tile after it counts toward element 39.
        for(int l11 = 0; l11 < 14; l11++)
            if(hand[l11] == board.drawnTile || hand[l11] == bonusTile)
                bonusCount++;

        setScore(39, bonusCount);
        int total = 0;
        for(int j0 = 0; j0 < 42; j0++)
            total += scores[j0];

        // A hand with no element set still gets element 41 set to 1.
        if(total == 0)
            scores[41] = 1;
        return 0;
    }

    /**
     * Paints the board background over each of this seat's hand rows, clipping to one rectangle
     * per row. Seat 0's rows step down from its origin, each clip starting 3 pixels higher and 3
     * pixels taller. Seat 1's rows step up. For any other seat index the clip stays 0 by 0.
     */
    public final void draw(Graphics g)
    {
        short clipX = 0;
        int clipY = 0;
        int clipWidth = 0;
        int clipHeight = 0;
        short originX = Scrollable.seatOrigins[playerIndex * 2];
        int rowY = Scrollable.seatOrigins[playerIndex * 2 + 1];
        for(int row = 0; row < Scrollable.handRows.length; row++)
        {
            switch(playerIndex)
            {
            case 0:
                clipX = originX;
                clipY = rowY - 3;
                clipWidth = Scrollable.handRows[row] * Scrollable.tileSpacing[playerIndex * 2] + 1;
                clipHeight = Scrollable.tileSteps[playerIndex * 2 + 1] + 3;
                rowY += Scrollable.tileSteps[playerIndex * 2 + 1];
                break;

            case 1:
                clipX = originX;
                clipY = rowY;
                clipWidth = Scrollable.handRows[row] * Scrollable.tileSpacing[playerIndex * 2] + 1;
                clipHeight = Scrollable.tileSteps[playerIndex * 2 + 1];
                rowY -= Scrollable.tileSpacing[playerIndex * 2 + 1];
                break;

            default:
                break;
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            MahjongCanvas.paintBackground(g, false);
        }

    }

    /**
     * With shiftLeft set, later tiles shift left and slot 13 becomes -1. Without it, concealed
     * tiles before slot shift right and slot meldCount*3 becomes -1. For meldCount 1 and slot = 7,
     * tiles 3–6 move to 4–7.
     */
    private void removeTile(int slot, boolean shiftLeft)
    {
        if(shiftLeft)
        {
            for(int j = slot; j < 13; j++)
                hand[j] = hand[j + 1];

            hand[13] = -1;
            return;
        }
        for(int k = slot; k > meldCount * 3; k--)
            hand[k] = hand[k - 1];

        hand[meldCount * 3] = -1;
    }

    /**
     * Takes a called set's tiles out of the concealed slots: three tiles, or four for kinds 3 and
     * 4, with consecutive values for a run. Each removal shifts the earlier concealed tiles right,
     * so the freed -1 slots gather at meldCount*3, where addMeld writes. The tiles must be
     * present. The search covers slot 13, so a claimed tile there is among them.
     */
    private void takeTiles(int tile, int kind)
    {
        int j;
        if(kind != 3 && kind != 4)
            j = 3;
        else
            j = 4;
        for(int k = 0; k < j; k++)
        {
            removeTile(indexOfTile(tile, hand, meldCount * 3, 14 - meldCount * 3), false);
            if(kind == 1)
                tile++;
        }

    }

    /**
     * Marks the chosen slot with mode 3 and hands its tile to the board; the tile stays in the
     * hand until finishTurn overwrites it.
     */
    public final void discardSelected()
    {
        setTileMode(3, discardIndex, 1);
        board.addDiscard(hand[discardIndex], playerIndex);
    }

    /**
     * Ends this seat's turn after a discard. Slot 13's tile fills the discarded slot, slot 13
     * empties, and the 13 concealed tiles are sorted. Returns false only when a requested
     * declaration fails because the remaining tiles are not ready; the seat then stays undeclared.
     */
    public final boolean finishTurn()
    {
        boolean ok = true;
        handSize = 13;
        hand[discardIndex] = hand[13];
        hand[13] = -1;
        setTileMode(0, discardIndex, 1);
        refreshHand();
        // Before declaring, every slot is reset to mode 0; a declared hand keeps its modes.
        if(callTurn < 0)
            setTileMode(0, 0, handSize);
        if(readyHand)
        {
            // Declaring records the turn and sets the concealed tiles to mode 2. From then on
            // chooseDiscard always discards slot 13.
            if(checkHandFrom(hand, meldCount * 3, false))
            {
                callTurn = turnCount;
                setTileMode(2, meldCount * 3, 13 - meldCount * 3);
                showCallMessage(5);
            } else
            {
                ok = false;
            }
            readyHand = false;
        }
        turnCount++;
        // Rebuilding with 13 tiles refreshes taken, leftovers and leftTiles, and through checkHand
        // it also refreshes the wait list.
        evaluateGroups(13, true);
        afterKong = false;
        calledThisTurn = false;
        return ok;
    }

    /**
     * Paints hand slots from to to-1. Whole exposed melds in that range come first, each as three
     * tiles from meldValues, stepping the value for runs. Kinds 3 and 4 get a fourth tile at
     * markerOffsets from the middle tile. Concealed slots follow with their tileModes. Positions
     * come from tilePosition, packed as x<<16|y. The item markers are painted last.
     */
    private void paintRange(Graphics g, int from, int to)
    {
        int k2 = 0;
        int l2 = 0;
        int j3 = meldCount;
        // Only melds that end before to are drawn; with to at 5, j3 becomes 1.
        if(j3 * 3 > to)
            j3 = to / 3;
        for(int j1 = from / 3; j1 < j3; j1++)
        {
            int k1 = meldValues[j1];
            int l1 = meldKinds[j1] != 1 ? 0 : 1;
            int i2 = meldKinds[j1] == 4 ? 2 : 1;
            for(int i1 = 0; i1 < 3; i1++)
            {
                int m = playerIndex;
                // Kind 4 melds are painted in mode 2 and other melds in mode 1. Seat 0 uses layout
                // 2 for mode 1 tiles, while other seats use their own layout.
                if(playerIndex == 0 && i2 == 1)
                    m = 2;
                int j2 = tilePosition(m, j1 * 3 + i1);
                int k3 = j2 >> 16;
                int l3 = j2 & 0xffff;
                board.paintTile(g, k3, l3, k1, playerIndex, i2);
                k1 += l1;
                // The middle tile's position anchors the fourth tile of a four-tile set.
                if(i1 == 1)
                {
                    k2 = k3;
                    l2 = l3;
                }
            }

            if(meldKinds[j1] == 3 || meldKinds[j1] == 4)
                board.paintTile(g, k2 + Scrollable.markerOffsets[playerIndex * 2], l2 + Scrollable.markerOffsets[playerIndex * 2 + 1], meldValues[j1], playerIndex, 1);
        }

        boolean highlighted = playerIndex == board.highlightSeat;
        int k4 = 0;
        for(int i4 = j3 * 3; i4 < to; i4++)
        {
            short l4 = tileModes[i4];
            // With status bit 0 set, every concealed tile except those in mode 3 is painted in
            // mode 1.
            if((statusFlags & 1) != 0 && l4 != 3)
                l4 = 1;
            int l = playerIndex;
            if(playerIndex == 0 && l4 == 1)
                l = 2;
            int i5 = tilePosition(l, i4);
            int j4 = i5 >> 16;
            int k5 = i5 & 0xffff;
            // Up to highlightKind selected slots are lifted by 3 pixels, up for seat 0 and down
            // for other seats. k4 advances only on a hit, so selectionCursor must list the slots
            // in ascending order.
            if(highlighted && k4 < board.highlightKind && i4 == board.selectionCursor[k4])
            {
                k5 += playerIndex == 0 ? -3 : 3;
                k4++;
            }
            board.paintTile(g, j4, k5, hand[i4], playerIndex, l4);
        }

        paintMarkers(g);
    }

    /**
     * Seat 1 paints its second row first and its first row last, so the first row is drawn over
     * the second. Seat 0 paints the whole hand in one pass.
     */
    public final void paintTiles(Graphics g)
    {
        if(playerIndex == 1)
        {
            paintRange(g, Scrollable.handRows[0], handSize);
            paintRange(g, 0, Scrollable.handRows[0] < handSize ? Scrollable.handRows[0] : handSize);
            return;
        }
        paintRange(g, 0, handSize);
    }

    /**
     * Draws one frame of itemImage for each active item, in a 2x2 grid starting at markerOrigins.
     * Bit 0 of the marker count k moves a marker one frame right. Bit 1 moves it one frame up for
     * seat 0, or down for seat 1. A fifth and a sixth marker reuse the first two positions.
     */
    private void paintMarkers(Graphics g)
    {
        short originX = Scrollable.markerOrigins[playerIndex * 2];
        short originY = Scrollable.markerOrigins[playerIndex * 2 + 1];
        int frameWidth = board.itemImage.getWidth() / 6;
        int frameHeight = board.itemImage.getHeight();
        int k = 0;
        for(int l = 0; l < 6; l++)
            if(activeItems[l] > 0)
            {
                int x = originX;
                int y = originY;
                if((k & 2) != 0)
                    y += frameHeight * (playerIndex == 0 ? -1 : 1);
                if((k & 1) != 0)
                    x += frameWidth;
                g.setClip(x, y, frameWidth, frameHeight);
                // itemImage holds six frames side by side. Shifting left by l frames puts frame
                // l in the clip.
                g.drawImage(board.itemImage, x - l * frameWidth, y, Graphics.TOP | Graphics.LEFT);
                k++;
            }

    }

    /**
     * Lists tiles that could make a four-tile set, up to five. First come concealed copies of a
     * value held as an exposed triplet, then values with four concealed copies. In the second loop
     * only the first copy has three more after it, so each value is listed once. That is also why
     * the loop stops three slots before handSize.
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
     * Lists the start values of runs the tile could complete with the concealed tiles, slot 13
     * included. The offset tests keep each run inside the tile's suit: a tile at start+8 can only
     * end a run, and one at the suit start can only begin one. Tiles at 28 and above give none.
     * Example: tile 5 in the suit starting at 1, with 3, 4 and 6 held, gives candidates 3 and 4.
     */
    private int findSequenceCalls(int tile)
    {
        candidateCount = 0;
        int suitFirst = suitStart(tile);
        if(tile < 28)
        {
            int concealedStart = meldCount * 3;
            int concealedCount = 14 - meldCount * 3;
            if(tile - suitFirst >= 2)
            {
                int twoBelow = indexOfTile(tile - 2, hand, concealedStart, concealedCount);
                int oneBelow = indexOfTile(tile - 1, hand, concealedStart, concealedCount);
                if(twoBelow >= 0 && oneBelow >= 0)
                {
                    discardCandidates[candidateCount] = tile - 2;
                    candidateCount++;
                }
            }
            if(tile - suitFirst >= 1 && tile - suitFirst <= 7)
            {
                int below = indexOfTile(tile - 1, hand, concealedStart, concealedCount);
                int above = indexOfTile(tile + 1, hand, concealedStart, concealedCount);
                if(below >= 0 && above >= 0)
                {
                    discardCandidates[candidateCount] = tile - 1;
                    candidateCount++;
                }
            }
            if(tile - suitFirst <= 6)
            {
                int oneAbove = indexOfTile(tile + 1, hand, concealedStart, concealedCount);
                int twoAbove = indexOfTile(tile + 2, hand, concealedStart, concealedCount);
                if(oneAbove >= 0 && twoAbove >= 0)
                {
                    discardCandidates[candidateCount] = tile;
                    candidateCount++;
                }
            }
        }
        return candidateCount;
    }

    /**
     * Returns the absolute index of the first match in [start, start+count), or -1.
     */
    private static int indexOfTile(int tile, short tiles[], int start, int count)
    {
        for(int l = 0; l < count; l++)
            if(tile == tiles[l + start])
                return l + start;

        return -1;
    }

    /**
     * Picks a concrete tile for one planned group and reserves its tiles through board.tryMeld, in
     * up to three rounds. A kind 0 group becomes a run unless randomInt(4) returns 0; with the
     * range 0 to 28 it is forced to a triplet. On success the chosen kind, tile and final range
     * are written back. On failure the group is left unchanged.
     */
    private boolean tryAssignGroup(int group)
    {
        short i1 = 0;
        int k = 0;
        int l = 0;
        int j = 0;
        boolean placed = false;
        for(int j1 = 0; j1 < 3 && !placed; j1++)
        {
            i1 = groupKind[group];
            k = groupFrom[group];
            l = groupTo[group];
            if(i1 == 0)
            {
                i1 = board.randomInt(4) > 0 ? (short)1 : (short)2;
                if(k == 0 && l == 28 && i1 == 1)
                    i1 = 2;
            }
            if(i1 == 1)
            {
                // Runs cannot use the segment at 28, so a run with that range is widened to any
                // suit.
                if(l == 28 && k == 0)
                    l = 0;
                // An explicit run range must lie in one suit; both ends are clamped to start+6 so
                // the run fits. Any other range becomes a random pick.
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
            // A from of 0 means random. When to is also 0, randomInt(4), or randomInt(3) for runs,
            // picks a suitStarts entry. A suit start then gets a random offset, up to randomInt(9)
            // for triplets or randomInt(7) for runs. Any other value gives 28 plus randomInt(7).
            // from and to then both equal the chosen value.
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
            // board.tryMeld reserves tiles into savedHand at slot group*3.
            for(int j3 = 0; j3 < (l + 1) - k && !placed; j3++)
            {
                // Up to to-from+1 random values in the range are tried; a single-value range gets
                // one try per round.
                j = k + board.randomInt((l + 1) - k);
                placed = board.tryMeld(i1, j, savedHand, group * 3, true);
            }

        }

        if(placed)
        {
            groupKind[group] = i1;
            groupTiles[group] = (short)j;
            groupFrom[group] = (short)k;
            groupTo[group] = (short)l;
        }
        return placed;
    }

    /**
     * Clears savedHand, draws swapCount and builds the plan for patternId. Set-based patterns fill
     * groupKind, groupFrom and groupTo, while patterns 6, 9 and 27 fill allTiles. Any group a
     * pattern leaves unset becomes kind 0 with an open range, and a plan without a pair gets slot
     * 4 turned into one. groupTiles stay -1 until tryAssignGroup fills them.
     */
    private void generateHand()
    {
        for(int i = 0; i < 14; i++)
            savedHand[i] = 0;

        // swapCount falls between minSwaps and maxSwaps. Some patterns override it below.
        swapCount = board.randomInt(maxSwaps - minSwaps) + minSwaps;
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

        // Pattern 0 trades no tiles in dealHand; patterns 1, 2 and 21 trade one.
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
            // Triplets at 28, 29, 30 and 31; pattern 4 turns one of them into the pair.
            for(int k7 = 0; k7 < 4; k7++)
                setGroup(k7, 2, 28 + k7, 28 + k7);

            if(patternId == 4)
                groupKind[board.randomInt(4)] = 5;
            break;

        case 5:
        case 16:
            // Triplets at 32, 33 and 34; pattern 16 turns one of them into the pair.
            for(int k7 = 0; k7 < 3; k7++)
                setGroup(k7, 2, 32 + k7, 32 + k7);

            if(patternId == 16)
                groupKind[board.randomInt(3)] = 5;
            break;

        case 6:
            {
                int l;
                // Every terminalTiles entry once, then random entries until there are 14 tiles.
                for(l = 0; l < Scrollable.terminalTiles.length; l++)
                    allTiles[l] = Scrollable.terminalTiles[l];

                for(; l < 14; l++)
                    allTiles[l] = Scrollable.terminalTiles[board.randomInt(Scrollable.terminalTiles.length)];

                break;
            }

        case 7:
        case 23:
            {
                // Pattern 7 plans four triplets at suit ends. Pattern 23 plans one to three of
                // them, and the rest are kind 0 with the range 0 to 28. The pair goes at a suit
                // end, or anywhere in the segment when a start of 28 or more is drawn.
                int l4 = patternId == 7 ? 4 : board.randomInt(3) + 1;
                int i7;
                for(i7 = 0; i7 < l4; i7++)
                {
                    short suitFirst = Scrollable.suitStarts[board.randomInt(3)];
                    int i8 = board.randomInt(2) == 0 ? 0 : 8;
                    setGroup(i7, 2, suitFirst + i8, suitFirst + i8);
                }

                for(; i7 < 4; i7++)
                    setGroup(i7, 0, 0, 28);

                short pairSuit;
                if((pairSuit = Scrollable.suitStarts[board.randomInt(patternId == 7 ? 3 : 4)]) >= 28)
                {
                    setGroup(4, 5, 0, pairSuit);
                    break;
                }
                int j8 = pairSuit + (board.randomInt(2) == 0 ? 0 : 8);
                setGroup(4, 5, j8, j8);
                break;
            }

        case 8:
            {
                int k = board.randomInt(Scrollable.greenTiles.length);
                // One group per greenTiles entry, with one picked at random as the pair.
                for(int j = 0; j < Scrollable.greenTiles.length; j++)
                    setGroup(j, k == j ? 5 : 2, Scrollable.greenTiles[j], Scrollable.greenTiles[j]);

                break;
            }

        case 9:
            {
                short suitFirst = Scrollable.suitStarts[board.randomInt(3)];
                // Seven pairs with values start+1 through start+7 of one random suit.
                for(int j2 = 0; j2 < 7; j2++)
                    allTiles[j2 * 2 + 1] = allTiles[j2 * 2] = (short)(suitFirst + j2 + 1);

                break;
            }

        case 10:
            {
                // Five honorTiles entries in order, skipping index k; the group at l1 becomes the
                // pair.
                int k = board.randomInt(Scrollable.honorTiles.length);
                int l1 = board.randomInt(5);
                int k2 = 0;
                for(int i2 = 0; i2 < 5; i2++)
                {
                    // skip one honor tile chosen at random
                    if(k2 == k)
                        k2++;
                    short tile = Scrollable.honorTiles[k2++];
                    setGroup(i2, l1 == i2 ? 5 : 2, tile, tile);
                }

                break;
            }

        case 11:
        case 19:
            {
                short suitFirst = Scrollable.suitStarts[board.randomInt(3)];
                // l7 triplets on consecutive values of one suit from a random start; the remaining
                // groups are runs anywhere.
                int l7 = patternId == 11 ? 4 : 3;
                int i3 = suitFirst + board.randomInt(9 - l7);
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
                // Four triplets anywhere for patterns 12 and 28, three for pattern 18, then runs
                // anywhere.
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
                short suitFirst = Scrollable.suitStarts[board.randomInt(3)];
                // Runs at start, start+3 and start+6 of one suit. Pattern 13 adds one triplet and
                // one pair at 28 and 31, in random order.
                for(int j7 = 0; j7 < 3; j7++)
                    setGroup(j7, 1, suitFirst + j7 * 3, suitFirst + j7 * 3);

                if(patternId == 13)
                {
                    int i7 = board.randomInt(2);
                    setGroup(3, i7 == 0 ? 2 : 5, 28, 28);
                    setGroup(4, i7 == 1 ? 2 : 5, 31, 31);
                }
                break;
            }

        case 14:
            // Five triplets in the segment at 28. No pair is planned, so slot 4 becomes the pair
            // below.
            for(int l = 0; l < 5; l++)
                setGroup(l, 2, 0, 28);

            break;

        case 15:
        case 17:
            {
                // j4 triplets in the segment at 28 (none for pattern 15), then kind 0 groups in
                // one suit. The pair goes in that suit, or for pattern 17 with randomInt(4) at 0,
                // in the segment at 28.
                int j4 = patternId == 15 ? 0 : board.randomInt(2) + 1;
                short suitFirst = Scrollable.suitStarts[board.randomInt(3)];
                int j5;
                for(j5 = 0; j5 < j4; j5++)
                    setGroup(j5, 2, 0, 28);

                for(; j5 < 4; j5++)
                    setGroup(j5, 0, 0, suitFirst);

                setGroup(4, 5, 0, board.randomInt(4) <= 0 && patternId != 15 ? 28 : (int)suitFirst);
                break;
            }

        case 20:
        case 25:
            {
                int k3 = 0;
                // Four runs or triplets, each at a suit end: start or start+8 for triplets, start
                // or start+6 for runs. Only pattern 25 can draw the segment at 28, counted in k3.
                // Pattern 25 forces the pair there if no group went there.
                for(int k5 = 0; k5 < 4; k5++)
                {
                    int j6 = board.randomInt(2) == 0 ? 2 : 1;
                    short suitFirst;
                    if((suitFirst = Scrollable.suitStarts[board.randomInt(patternId == 20 ? 3 : 4)]) == 28)
                    {
                        setGroup(k5, j6, 0, 28);
                        k3++;
                    } else
                    {
                        int k6 = suitFirst + (board.randomInt(2) == 0 ? 0 : j6 == 2 ? 8 : 6);
                        setGroup(k5, j6, k6, k6);
                    }
                }

                short pairSuit = Scrollable.suitStarts[board.randomInt(patternId == 20 ? 3 : 4)];
                if(patternId == 25 && k3 == 0)
                    pairSuit = 28;
                if(pairSuit >= 28)
                {
                    setGroup(4, 5, 0, pairSuit);
                    break;
                }
                int l6 = pairSuit + (board.randomInt(2) == 0 ? 0 : 8);
                setGroup(4, 5, l6, l6);
                break;
            }

        case 22:
        case 29:
            {
                // The same offset i4 in each of the first three suits: triplets for pattern 22,
                // runs for pattern 29.
                int i6 = patternId == 22 ? 2 : 1;
                int i4 = board.randomInt(i6 == 2 ? 9 : 7);
                for(int l5 = 0; l5 < 3; l5++)
                    setGroup(l5, i6, Scrollable.suitStarts[l5] + i4, Scrollable.suitStarts[l5] + i4);

                break;
            }

        case 24:
        case 32:
            {
                // Two identical runs in one suit; pattern 24 adds a second pair of identical runs
                // in a different suit.
                int l2 = patternId == 32 ? 1 : 2;
                short lastSuit = -1;
                for(int i3 = 0; i3 < l2; i3++)
                {
                    short suit;
                    // pick a suit different from the previous one
                    while((suit = Scrollable.suitStarts[board.randomInt(3)]) == lastSuit);
                    lastSuit = suit;
                    int j3 = board.randomInt(7) + suit;
                    setGroup(i3 * 2, 1, j3, j3);
                    setGroup(i3 * 2 + 1, 1, j3, j3);
                }

                break;
            }

        case 27:
            {
                // Seven pairs of distinct random values, each drawn as randomInt(34)+1 until it is
                // new.
                int j1 = -1;
                for(int i1 = 0; i1 < 7; i1++)
                {
                    boolean fresh = false;
                    while(!fresh)
                    {
                        fresh = true;
                        j1 = board.randomInt(34) + 1;
                        for(int k1 = 0; k1 < i1; k1++)
                            if(j1 == allTiles[k1 * 2])
                            {
                                fresh = false;
                                break;
                            }

                    }
                    allTiles[i1 * 2] = (short)j1;
                    allTiles[i1 * 2 + 1] = (short)j1;
                }

                break;
            }

        case 30:
            // Five runs anywhere; slot 4 then becomes the pair.
            for(int i = 0; i < 5; i++)
                setGroup(i, 1, 0, 0);

            break;
        }
        // For set-based plans, fill any unset group with kind 0 and put the pair in slot 4.
        if(!isSpecial)
        {
            boolean noPair = true;
            int i5;
            for(i5 = 0; i5 < 5; i5++)
                if(groupKind[i5] < 0)
                    setGroup(i5, 0, 0, 0);
                else
                if(groupKind[i5] == 5)
                    noPair = false;

            if(noPair)
            {
                groupKind[4] = 5;
                return;
            }
            // move the pair into the last slot
            for(i5 = 0; i5 < 4; i5++)
                if(groupKind[i5] == 5)
                {
                    // groupTiles is still -1 everywhere, so only the kind and the range need
                    // swapping.
                    short swap = groupKind[i5];
                    groupKind[i5] = groupKind[4];
                    groupKind[4] = swap;
                    swap = groupFrom[i5];
                    groupFrom[i5] = groupFrom[4];
                    groupFrom[4] = swap;
                    swap = groupTo[i5];
                    groupTo[i5] = groupTo[4];
                    groupTo[4] = swap;
                }

            return;
        }
    }

    public final void setHandType(int pattern)
    {
        if(pattern == -1)
        {
            // weighted pick from the pattern table
            int j = board.randomInt(board.patternWeightTotal);
            int k;
            // specialPool holds (id, weight) pairs. For {a,3,b,5}, j = 4 gives 4-3 = 1, which
            // lands in b. The roll stays below patternWeightTotal, the sum of the weights, so the
            // index stays inside the array.
            for(k = 1; k < Scrollable.specialPool.length && j >= Scrollable.specialPool[k]; k += 2)
                j -= Scrollable.specialPool[k];

            patternId = Scrollable.specialPool[k - 1];
        } else
        {
            patternId = pattern;
        }
        // Patterns 6, 9 and 27 are filled tile by tile from allTiles instead of from groups.
        isSpecial = isSpecialType(patternId);
    }

    /**
     * Makes up to three attempts to plan and reserve a hand and returns true when one succeeds. A
     * set-based attempt reserves groups 0 to 4 in order. On the first failure, the groups already
     * reserved are handed back, newest first, before the next attempt.
     */
    public final boolean buildHand()
    {
        int i;
        for(i = 0; i < 3; i++)
        {
            boolean built = true;
            generateHand();
            if(!isSpecial)
            {
                int j;
                for(j = 0; j < 5; j++)
                    if(!(built = tryAssignGroup(j)))
                        break;

                // Groups reserved before the failure are handed back through returnMeld.
                if(!built)
                {
                    for(int k = j - 1; k >= 0; k--)
                        board.returnMeld(groupKind[k], groupTiles[k]);

                }
            } else
            {
                built = fillFromPool();
            }
            if(built)
                break;
        }

        return i != 3;
    }

    /**
     * Reserves each allTiles entry as a single tile (kind 6) into the savedHand slot with the same
     * index. On failure, the tiles reserved before the failing slot go back. Example: failing at
     * slot 5 leaves i at 6, the decrement makes it 5, and slots 4 down to 0 are returned.
     */
    private boolean fillFromPool()
    {
        boolean filled = true;
        int i;
        for(i = 0; i < 14 && filled; i++)
            filled = board.tryMeld(6, allTiles[i], savedHand, i, true);

        if(!filled)
        {
            // The loop stepped past the slot that failed, which took no tile.
            i--;
            while(--i >= 0) 
                board.returnMeld(6, savedHand[i]);
            return filled;
        } else
        {
            return filled;
        }
    }

    /**
     * Works out what an offered tile would let this seat do and stores it in resultFlags. Flag 8
     * is set when the tile completes the hand. An undeclared human seat also gets 4 and 2 for
     * copies held and 1 for a possible run. An undeclared automatic seat gets 1 or 2 when the tile
     * completes a planned run or triplet. A declared seat, or an automatic seat with a pattern
     * hand, can only get 8.
     */
    public final void evaluateWinTile(short tile)
    {
        int i = 0;
        // testHand copies the concealed slots up to handSize, then slot 13 is set to the offered
        // tile.
        for(int j = meldCount * 3; j < handSize; j++)
            testHand[j] = hand[j];

        testHand[13] = tile;
        if(countSets(testHand, meldCount * 3, 14 - meldCount * 3, 0, true) != 0)
            i = 8;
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
                    if(testHand[j1] == tile)
                        i1++;

                // Three copies held set both 4 and 2, so computeCallLevel picks 4; two copies set
                // only 2.
                if(i1 == 3)
                    i |= 4;
                if(i1 >= 2)
                    i |= 2;
                int k1 = suitStart(tile);
                // Checks the three run shapes (tile at the end, in the middle, at the start) with
                // the same suit bounds as findSequenceCalls.
                if(tile < 28)
                {
                    int l1 = tile - k1;
                    int i2 = meldCount * 3;
                    int j2 = handSize - i2;
                    if(l1 >= 2 && indexOfTile(tile - 2, testHand, i2, j2) >= 0 && indexOfTile(tile - 1, testHand, i2, j2) >= 0)
                        i |= 1;
                    if(l1 >= 1 && l1 <= 7 && indexOfTile(tile - 1, testHand, i2, j2) >= 0 && indexOfTile(tile + 1, testHand, i2, j2) >= 0)
                        i |= 1;
                    if(l1 <= 6 && indexOfTile(tile + 1, testHand, i2, j2) >= 0 && indexOfTile(tile + 2, testHand, i2, j2) >= 0)
                        i |= 1;
                }
            } else
            if(indexOfTile(tile, leftovers, 0, leftoverCount) >= 0)
            {
                // An automatic seat only considers tiles its plan still lacks. The tile is put in
                // hand slot 13, and a trial evaluateGroups without rebuilding shows which group it
                // newly completes. matched is restored afterwards, but hand[13] keeps the tile.
                hand[13] = tile;
                for(int l2 = 0; l2 < 5; l2++)
                    savedMatched[l2] = matched[l2];

                evaluateGroups(14, false);
                int l1 = 0;
                // The first newly matched group sets winIndex; a pair sets no flag.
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

    /**
     * Returns the screen position of a hand slot as x<<16|y. Slots in the first handRows[0] step
     * along x from the seat origin. Later slots restart at the origin's x on a second row, above
     * for seat 1 (tileSpacing) and below otherwise (tileSteps). layout picks which step pair is
     * used.
     */
    private int tilePosition(int layout, int slot)
    {
        short k = Scrollable.seatOrigins[playerIndex * 2];
        int l = Scrollable.seatOrigins[playerIndex * 2 + 1];
        int i1;
        if(slot < Scrollable.handRows[0])
        {
            i1 = k + Scrollable.tileSteps[layout * 2] * slot;
        } else
        {
            i1 = k + Scrollable.tileSteps[layout * 2] * (slot - Scrollable.handRows[0]);
            if(playerIndex == 1)
                l -= Scrollable.tileSpacing[layout * 2 + 1];
            else
                l += Scrollable.tileSteps[layout * 2 + 1];
        }
        return i1 << 16 | l;
    }

    /**
     * Returns the suitStarts entry of the segment holding the tile. The tile must lie between the
     * first and last suitStarts entries; otherwise suitIndexOf gives -1 and the array access
     * throws.
     */
    public static int suitStart(int tile)
    {
        int j = suitIndexOf(tile);
        return Scrollable.suitStarts[j];
    }

    /**
     * The last suitStarts entry only closes the last segment, so the loop stops one entry short of
     * it.
     */
    private static int suitIndexOf(int tile)
    {
        for(int j = 0; j < Scrollable.suitStarts.length - 1; j++)
            if(tile >= Scrollable.suitStarts[j] && tile < Scrollable.suitStarts[j + 1])
                return j;

        return -1;
    }

    /**
     * Same linear blend: the value at 41+levelIndex when elapsed is 0, moving to the value at
     * 47+levelIndex once elapsed reaches maxTime.
     */
    private int computeItemChance()
    {
        int levelIndex = level - 2;
        short endValue = board.readShortValue(47 + levelIndex);
        short startValue = board.readShortValue(41 + levelIndex);
        // Past maxTime the end value is returned directly, which also avoids a division by a zero
        // maxTime when elapsed is 0 or more. Example: start 30, end 10, maxTime 100 and elapsed 40
        // give 20*60/100 + 10 = 22.
        if(elapsed >= maxTime)
            return endValue;
        else
            return ((startValue - endValue) * (((maxTime - elapsed) * 100) / maxTime)) / 100 + endValue;
    }

    /**
     * Finds the band of scoreThresholds that holds the element: the first k with the element below
     * thresholds[k] gives band k-1. It then stores that band's multiplier. Example with thresholds
     * 0, 10, 20: element 12 gives band 1. An element at or above the last threshold stores
     * nothing.
     */
    private void addScore(int element)
    {
        int j = -1;
        for(int k = 1; k < Scrollable.scoreThresholds.length; k++)
            if(element < Scrollable.scoreThresholds[k])
            {
                j = k - 1;
                break;
            }

        if(j >= 0)
            setScore(element, Scrollable.scoreMultipliers[j]);
    }

    /**
     * Allocates the per-seat arrays. The segment arrays get one entry per segment, one fewer than
     * suitStarts, because its last entry only bounds the last segment.
     */
    private void initArrays()
    {
        waitTiles = new short[13];
        hand = new short[14];
        tileModes = new short[14];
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
        activeItems = new byte[6];
        elapsed = 0;
    }

    /**
     * True when every exposed meld is kind 4. With no melds it is also true, so checkCanCall and
     * chooseDiscard can act on an unopened hand.
     */
    public final boolean isAllKongs()
    {
        boolean allKongs = true;
        for(int i = 0; i < meldCount; i++)
            if(meldKinds[i] != 4)
            {
                allKongs = false;
                break;
            }

        return allKongs;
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
     * Reports whether some tile would complete the count tiles at offset start. When record is set
     * it also fills waitTiles and waitCount, which isWaitTile and other seats read.
     */
    private boolean checkHand(short tiles[], int start, int count, boolean record)
    {
        int k = 0;
        if(record)
            waitCount = 0;
        int l;
        // Mode 2 asks whether the tiles are one short of complete. A result of 0 ends the check, 2
        // means a pattern matched, and 1 means the set split leaves one segment open.
        if((l = countSets(tiles, start, count, 2, true)) == 0)
            return false;
        if(l == 2)
        {
            switch(handPattern)
            {
            default:
                break;

            // With every terminal held (pendingDiscard -1), each terminalTiles entry is a wait and
            // k becomes 13; otherwise the one missing terminal is the wait.
            case 6:
                if(pendingDiscard == -1)
                {
                    k = 13;
                    if(record)
                        for(int j1 = 0; j1 < Scrollable.terminalTiles.length; j1++)
                            waitTiles[j1] = Scrollable.terminalTiles[j1];

                    break;
                }
                k = 1;
                if(record)
                    waitTiles[0] = pendingDiscard;
                break;

            // Six pairs wait on the unpaired tile; the trial loop below may add more waits.
            case 27:
                k = 1;
                if(record)
                    waitTiles[0] = pendingDiscard;
                break;
            }
        }
        if(l == 1 || l == 2 && (handPattern == 9 || handPattern == 27))
        {
            // try every tile of the incomplete suits as the missing one
            short trial[] = new short[count + 1];
            for(int k1 = 0; k1 < count; k1++)
                trial[k1] = tiles[start + k1];

            // Only segments that countSets flagged in sequencePresent are tried. The first three
            // segments try each value; later segments try only their first value. A trial that
            // countSets accepts, with patterns off, is a wait.
            for(int k2 = 0; k2 < Scrollable.suitStarts.length - 1; k2++)
                if(sequencePresent[k2])
                    if(k2 < 3)
                    {
                        for(short tile = Scrollable.suitStarts[k2]; tile < Scrollable.suitStarts[k2 + 1]; tile++)
                        {
                            trial[count] = tile;
                            if(countSets(trial, 0, count + 1, 0, false) != 0)
                            {
                                if(record)
                                    waitTiles[k] = tile;
                                k++;
                            }
                        }

                    } else
                    {
                        trial[count] = Scrollable.suitStarts[k2];
                        if(countSets(trial, 0, count + 1, 0, false) != 0)
                        {
                            if(record)
                                waitTiles[k] = Scrollable.suitStarts[k2];
                            k++;
                        }
                    }

        }
        if(record)
        {
            // Pattern 27 puts pendingDiscard first, and the trial loop can find it again. Only a
            // repeat of slot 0 is removed, by moving the last entry into slot 0: waits 5, 3, 5
            // become 5, 3.
            boolean repeated = false;
            for(int l2 = 1; l2 < k; l2++)
                if(waitTiles[l2] == waitTiles[0])
                {
                    repeated = true;
                    break;
                }

            if(repeated)
            {
                waitTiles[0] = waitTiles[k - 1];
                k--;
            }
            waitCount = k;
        }
        return k > 0;
    }

    /**
     * Checks slots start to 12, the concealed tiles of a 13-tile hand.
     */
    private boolean checkHandFrom(short tiles[], int start, boolean record)
    {
        return checkHand(tiles, start, 13 - start, record);
    }

    /**
     * Returns the hand index of a tile whose removal leaves a ready hand, or -1. With record set,
     * waitTiles are from the last checkHand call, which is the one that succeeded.
     */
    public final int findDiscardIndex(boolean record)
    {
        short trial[] = new short[14];
        short sorted[] = new short[14];
        int i = meldCount * 3;
        int j = 14 - i;
        int found = -1;
        for(int l = 0; l < j; l++)
            trial[l] = hand[l + i];

        // trial and sorted hold the concealed tiles in ascending order; the first test leaves out
        // the largest tile.
        sortTiles(trial, 0, j);
        for(int l = 0; l < j; l++)
            sorted[l] = trial[l];

        if(checkHand(trial, 0, j - 1, record))
            found = indexOfTile(trial[j - 1], hand, i, j);
        // leave out each tile in turn until the rest is ready
        for(int l = j - 2; l >= 0 && found < 0; l--)
        {
            short dropped = trial[l];
            // Each step copies the next sorted tile down, so trial becomes sorted without entry l.
            // For sorted a, b, c, d the tests leave out d, then c, b and a. A step is skipped when
            // the replacement equals the tile it covers, since the remaining tiles then match the
            // previous test.
            trial[l] = sorted[l + 1];
            if(dropped != trial[l] && checkHand(trial, 0, j - 1, record))
                found = indexOfTile(sorted[l], hand, i, j);
        }

        return found;
    }

    /**
     * A greedy test of whether sorted tiles from one segment split fully into sets. A front tile
     * with two equal tiles after it forms a triplet; otherwise it starts a run that needs value+1
     * and then value+2 later on. A tile at 28 or above, or at start+7 or above, cannot start a
     * run, so the test fails there. Example: 2, 3, 3, 4, 4, 5 splits into 2-3-4 and 3-4-5. With
     * record set, each set goes to addPon.
     */
    private boolean checkMelds(short tiles[], int start, int count, boolean record)
    {
        if(count % 3 != 0)
            return false;
        int l = 0;
        int k = 0;
        for(int j2 = 0; j2 < count; j2++)
            workTiles[j2] = tiles[start + j2];

        while(l < count)
        {
            if(workTiles[l] == workTiles[l + 1] && workTiles[l] == workTiles[l + 2])
            {
                if(record)
                    addPon(2, workTiles[l]);
                workTiles[l + 2] = -1;
                workTiles[l + 1] = -1;
                workTiles[l] = -1;
                k += 3;
                l += 3;
            } else
            {
                int j1;
                if((j1 = suitStart(workTiles[l])) >= 28)
                    break;
                if(workTiles[l] >= j1 + 7)
                    break;
                int k1 = 0;
                int k2 = 0;
                int m;
                for(m = l + 1; m < count; m++)
                    if(workTiles[m] == workTiles[l] + 1)
                    {
                        k1 = m;
                        break;
                    }

                for(; m < count; m++)
                    if(workTiles[m] == workTiles[l] + 2)
                    {
                        k2 = m;
                        break;
                    }

                if(k1 == 0 || k2 == 0)
                    break;
                if(record)
                    addPon(1, workTiles[l]);
                workTiles[k2] = -1;
                workTiles[k1] = -1;
                workTiles[l] = -1;
                k += 3;
            }
            // Skip to the next unused tile; used tiles are -1.
            for(; l < count && workTiles[l] <= 0; l++);
        }

        return k == count;
    }

    /**
     * Patterns whose tiles are planned one by one in allTiles instead of as five groups.
     */
    public static boolean isSpecialType(int pattern)
    {
        return pattern == 9 || pattern == 27 || pattern == 6;
    }

    /**
     * Returns 0 when the tiles fail, 1 when they split into sets plus one pair, and 2 when a
     * pair-based or terminal-based pattern matches. mode is 0 for a plain test, 1 to record the
     * split into ponKinds/ponTiles, and 2 to test a hand one tile short. sortedTiles is filled at
     * the same offsets start..start+count as the input.
     */
    private int countSets(short tiles[], int start, int count, int mode, boolean checkPatterns)
    {
        int l = 1;
        for(int j2 = start; j2 < start + count; j2++)
            sortedTiles[j2] = tiles[j2];

        sortTiles(sortedTiles, start, count);
        // The pattern checks run only when start is 0, that is with no melds. Hands called through
        // checkAddTile with melds start past 0 and skip them.
        if(checkPatterns && start == 0)
        {
            pendingDiscard = -1;
            int pairCount = 0;
            boolean tryTerminals = true;
            // Counts adjacent equal pairs, skipping both tiles of each pair. In mode 2,
            // pendingDiscard ends as the last unpaired tile seen.
            for(int j1 = start; j1 < count - 1; j1++)
                if(sortedTiles[j1] == sortedTiles[j1 + 1])
                {
                    pairCount++;
                    j1++;
                } else
                if(mode == 2)
                    pendingDiscard = sortedTiles[j1];

            // With an odd count, the last tile is never compared, so if no unpaired tile was seen
            // it is the odd one. Example: six pairs followed by 9 give pendingDiscard 9.
            if(count % 2 == 1 && mode == 2 && pendingDiscard == -1)
                pendingDiscard = sortedTiles[count - 1];
            // seven pairs, or six pairs when looking for a wait
            if(pairCount == 7 || pairCount == 6 && mode == 2)
            {
                handPattern = 27;
                // Six pairs plus one tile, all in one suit with none at the suit start or start+8,
                // becomes pattern 9. tryTerminals is then cleared so the terminal check cannot
                // override it.
                if(pairCount == 6)
                {
                    boolean oneSuit = true;
                    int suitFirst;
                    if((suitFirst = suitStart(sortedTiles[start])) >= 28)
                        oneSuit = false;
                    for(int k2 = start; k2 < count && oneSuit; k2++)
                        if(suitStart(sortedTiles[k2]) != suitFirst)
                            oneSuit = false;
                        else
                        if(sortedTiles[k2] == suitFirst || sortedTiles[k2] == suitFirst + 8)
                            oneSuit = false;

                    if(oneSuit)
                    {
                        tryTerminals = false;
                        handPattern = 9;
                    }
                }
                // l is 2 from here on, so every later return passes the pattern result on.
                l = 2;
            }
            // Each tile uses up one unused entry of the terminalTiles copy. One extra copy of any
            // terminal tile is allowed (extraCopies), and others counts the other tiles. Only
            // others == 0 matters, so the scan stops once others passes 2.
            if(tryTerminals)
            {
                short unusedTerminals[] = new short[Scrollable.terminalTiles.length];
                for(int i2 = 0; i2 < Scrollable.terminalTiles.length; i2++)
                    unusedTerminals[i2] = Scrollable.terminalTiles[i2];

                int extraCopies = 0;
                int others = 0;
                int usedTerminals = 0;
                for(int i3 = start; i3 < count; i3++)
                {
                    boolean isTerminal = false;
                    for(int k3 = 0; k3 < unusedTerminals.length; k3++)
                        if(sortedTiles[i3] == unusedTerminals[k3])
                        {
                            isTerminal = true;
                            unusedTerminals[k3] = -1;
                            usedTerminals++;
                            break;
                        }

                    if(!isTerminal)
                    {
                        if(extraCopies == 0)
                            for(int l3 = 0; l3 < Scrollable.terminalTiles.length; l3++)
                                if(sortedTiles[i3] == Scrollable.terminalTiles[l3])
                                {
                                    isTerminal = true;
                                    extraCopies++;
                                    break;
                                }

                        if(!isTerminal && ++others > 2)
                            break;
                    }
                }

                // A terminal-set match returns 2 at once. In mode 2 the first terminal not yet
                // used is the tile still needed. With all terminals used, pendingDiscard is -1 and
                // checkHand treats every terminal as a wait.
                if(others == 0)
                {
                    handPattern = 6;
                    if(mode == 2)
                    {
                        if(usedTerminals != unusedTerminals.length)
                        {
                            for(int m3 = 0; m3 < unusedTerminals.length; m3++)
                                if(unusedTerminals[m3] != -1)
                                {
                                    pendingDiscard = unusedTerminals[m3];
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
        int k4 = start;
        int pairs = 0;
        int blocks = 0;
        // split the sorted tiles into suit segments
        for(int i5 = 0; i5 < Scrollable.suitStarts.length - 1; i5++)
        {
            segmentCounts[i5] = 0;
            segmentTiles[i5] = 0;
            if(k4 >= 14 || sortedTiles[k4] < Scrollable.suitStarts[i5] || sortedTiles[k4] >= Scrollable.suitStarts[i5 + 1])
                continue;
            segmentTiles[i5] = (short)k4;
            for(; k4 < start + count && sortedTiles[k4] < Scrollable.suitStarts[i5 + 1]; k4++);
            segmentCounts[i5] = (short)(k4 - segmentTiles[i5]);
            // A segment whose count leaves remainder 1 modulo 3 can never split and counts as a
            // block. The first segment with remainder 2 may hold the pair; each later one counts
            // as a block.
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

        // One added tile cannot fix two blocks, so only a pattern result survives.
        if(blocks >= 2)
        {
            if(l == 2)
                return l;
            else
                return 0;
        }
        if(blocks == 1)
        {
            // One block in mode 2 means the hand may be one tile short. Segments with a remainder
            // are flagged in sequencePresent for checkHand to try, and 1 is returned without a
            // split.
            if(mode == 2)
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
        // A recognised pattern takes precedence over the set split.
        if(l == 2)
            return l;
        short rest[] = new short[14];
        // Recording starts from an empty split.
        if(mode == 1)
        {
            for(int m4 = 0; m4 < 5; m4++)
            {
                ponTiles[m4] = 0;
                ponKinds[m4] = 0;
            }

            ponCount = 0;
        }
        for(int j5 = 0; j5 < Scrollable.suitStarts.length - 1 && l != 0; j5++)
        {
            if(segmentCounts[j5] <= 0)
                continue;
            switch(segmentCounts[j5] % 3)
            {
            default:
                break;

            // A segment of whole sets must split with no pair.
            case 0:
                l = checkMelds(sortedTiles, segmentTiles[j5], segmentCounts[j5], mode == 1) ? 1 : 0;
                break;

            case 2:
                {
                    // try each pair in the segment as the hand's pair
                    int pairAt = 0;
                    boolean split = false;
                    while(pairAt < segmentCounts[j5] - 1 && !split)
                    {
                        // rest keeps this segment's tiles before pairAt. Tiles from pairAt+2 on are
                        // shifted down by two, which drops the candidate pair.
                        short pairTile = rest[pairAt] = sortedTiles[segmentTiles[j5] + pairAt];
                        if(rest[pairAt] == sortedTiles[segmentTiles[j5] + pairAt + 1])
                        {
                            int savedPonCount = ponCount;
                            for(int i6 = pairAt + 2; i6 < segmentCounts[j5]; i6++)
                                rest[i6 - 2] = sortedTiles[segmentTiles[j5] + i6];

                            split = checkMelds(rest, 0, segmentCounts[j5] - 2, mode == 1);
                            // The shift wrote over rest[pairAt]. Restoring it keeps the prefix
                            // right for the next candidate.
                            rest[pairAt] = pairTile;
                            if(!split)
                            {
                                // After a failed try, pairAt skips the other copies of the tried
                                // value and rebuilds the prefix in rest, so each value is tried as
                                // the pair once. ponCount drops back, which discards the sets
                                // recorded by the failed try.
                                for(; pairTile == sortedTiles[segmentTiles[j5] + pairAt] && pairAt < segmentCounts[j5] - 1; pairAt++)
                                    rest[pairAt] = sortedTiles[segmentTiles[j5] + pairAt];

                                ponCount = savedPonCount;
                                continue;
                            }
                            // The pair is recorded after the segment's sets.
                            if(mode == 1)
                                addPon(5, pairTile);
                        }
                        pairAt++;
                    }

                    l = split ? 1 : 0;
                    break;
                }
            }
        }

        return l;
    }

    /**
     * Runs countSets over all concealed slots, slot 13 included, in the given mode.
     */
    public final int checkAddTile(int mode)
    {
        return countSets(hand, meldCount * 3, 14 - meldCount * 3, mode, true);
    }

    /**
     * Scans only the first waitCount entries recorded by checkHand; other seats call it through
     * board.seats.
     */
    private boolean isWaitTile(int tile)
    {
        for(int i = 0; i < waitCount; i++)
            if(waitTiles[i] == tile)
                return true;

        return false;
    }

    /**
     * Upgrades an exposed triplet or forms a four-tile set with the tile. If an exposed triplet
     * has that value, one concealed copy is removed, the meld becomes kind 3 and false is
     * returned. Otherwise, with four concealed copies, they become a kind 4 meld: takeTiles frees
     * four slots, addMeld fills three, and removing the spare slot shifts the rest left so 13
     * tiles remain. Only this second case returns true.
     */
    public final boolean tryKong(int tile)
    {
        boolean added = false;
        int i1 = meldCount * 3;
        int i2 = 0;
        // upgrade an exposed triplet
        for(int i3 = 0; i3 < meldCount; i3++)
            if(meldKinds[i3] == 2 && meldValues[i3] == tile)
            {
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
            removeTile(meldCount * 3, true);
            refreshHand();
            afterKong = true;
            evaluateGroups(13, true);
            added = true;
        }
        return added;
    }

    /**
     * Claims a run starting at tile: takeTiles removes tile, tile+1 and tile+2 from the concealed
     * slots, and addMeld exposes them as kind 1.
     */
    public final void takePon(int tile)
    {
        takeTiles(tile, 1);
        addMeld(1, tile);
        calledThisTurn = true;
    }

    /**
     * Copies a split recorded by countSets mode 1 into the meld arrays after the exposed melds,
     * with the pair in slot 4, so that scoreHand sees five sets. It copies nothing and returns
     * false unless the exposed melds and the recorded sets add up to four.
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

    /**
     * Clears the per-round state for a new deal. Hand slots become -1 with mode 3, callTurn -1
     * marks an undeclared seat, and scores, waits, melds and the split are zeroed.
     */
    public final void resetRound()
    {
        statusFlags = 0;
        waitCount = 0;
        handSize = 0;
        itemsUsed = 0;
        for(int i = 0; i < 6; i++)
            activeItems[i] = 0;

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
            tileModes[k] = 3;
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
     * Acts on callLevel for the tile in slot 13 and returns what happened. 4: level 8 and the 14
     * tiles check complete (board.pendingSeat is set). 0: a meld was made at once. 1: the player
     * must choose among several runs. 3: a four-tile set was made. 2: nothing applied. handSize is
     * 14 only after result 0, otherwise 13, and the concealed tiles are sorted.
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
                // An automatic seat claims its planned group winIndex instead of acting on
                // callLevel.
                takeTiles(groupTiles[winIndex], groupKind[winIndex]);
                addMeld(groupKind[winIndex], groupTiles[winIndex]);
                i = 0;
            } else
            {
                short tile = hand[13];
                switch(callLevel)
                {
                case 1:
                    // A single possible run is claimed at once. With several, the player chooses,
                    // starting with the first candidate marked.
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
                    // Kind 2 makes takeTiles remove three copies, and the claimed tile in slot 13
                    // is among them.
                    takeTiles(tile, 2);
                    addMeld(2, tile);
                    calledThisTurn = true;
                    i = 0;
                    break;

                case 4:
                    // Four copies are removed and three are written as the meld. Removing the
                    // spare freed slot shifts the hand left, so 13 tiles remain.
                    takeTiles(tile, 3);
                    addMeld(3, tile);
                    removeTile(meldCount * 3, true);
                    afterKong = true;
                    i = 3;
                    break;

                default:
                    break;
                }
            }
        }
        if(i != 3 && i != 2 && i != 1 && i != 4)
            handSize = 14;
        else
            handSize = 13;
        refreshHand();
        return i;
    }

    /**
     * Shows the message for callLevel 1, 2, 4 or 8 (messages 0 to 3); any other level shows
     * nothing.
     */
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

    /**
     * Shows text 4+message at this seat's pair of menuBoxSizes entries.
     */
    public final void showCallMessage(int message)
    {
        board.showMessageAt(MahjongCanvas.menuBoxSizes[playerIndex * 2], MahjongCanvas.menuBoxSizes[playerIndex * 2 + 1], board.getText(4 + message), 25, 3);
    }

    /**
     * Points the selection cursor at up to four slots holding the chosen candidate, in ascending
     * slot order. Unused cursor entries repeat the first one. If no slot holds the candidate,
     * selectionCursor[0] keeps its old value.
     */
    public final void markMatchingTiles(int candidate)
    {
        int j = 0;
        selectedIndex = candidate;
        for(int k = 0; k < handSize && j < 4; k++)
            if(hand[k] == discardCandidates[selectedIndex])
                board.selectionCursor[j++] = k;

        for(; j < 4; j++)
            board.selectionCursor[j] = board.selectionCursor[0];

    }

    /**
     * For a run claimed with the tile in slot 13, points the cursor at the two concealed tiles,
     * before slot 13, that complete the run starting at the candidate. With called tile 5:
     * candidate 3 marks 3 and 4, candidate 4 marks 4 and 6, and candidate 5 marks 6 and 7.
     */
    public final void selectTileIndices(int candidate)
    {
        int step = 0;
        selectedIndex = candidate;
        int j = meldCount * 3;
        int k = 13 - j;
        if(discardCandidates[selectedIndex] == hand[13])
            board.selectionCursor[0] = indexOfTile(discardCandidates[selectedIndex] + 1, hand, j, k);
        else
            board.selectionCursor[0] = indexOfTile(discardCandidates[selectedIndex], hand, j, k);
        switch(discardCandidates[selectedIndex] - hand[13])
        {
        default:
            break;

        case -2:
            step = -1;
            break;

        case -1:
            step = 1;
            break;

        case 0:
            step = 2;
            break;
        }
        board.selectionCursor[1] = indexOfTile(hand[13] + step, hand, j, k);
    }

    /**
     * Picks a random leftTiles entry and returns its concealed slot, or slot 13 when leftTiles is
     * empty or the tile is not found.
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

    public final void setHandMode(int mode)
    {
        setTileMode(mode, meldCount * 3, 14 - meldCount * 3);
    }

    private void setScore(int element, int value)
    {
        scores[element] = (short)value;
    }

    private void setGroup(int group, int kind, int from, int to)
    {
        groupKind[group] = (short)kind;
        groupFrom[group] = (short)from;
        groupTo[group] = (short)to;
    }

    public final void setTileMode(int mode, int start, int count)
    {
        for(int l = start; l < start + count; l++)
            tileModes[l] = (short)mode;

    }

    /**
     * Ascending bubble sort of [start, start+count), in place.
     */
    public static void sortTiles(short tiles[], int start, int count)
    {
        boolean swapped;
        do
        {
            swapped = false;
            for(int k = start; k < start + count - 1; k++)
                if(tiles[k] > tiles[k + 1])
                {
                    short swap = tiles[k];
                    tiles[k] = tiles[k + 1];
                    tiles[k + 1] = swap;
                    swapped = true;
                }

        } while(swapped);
    }

    /**
     * Sorts the concealed slots below handSize; with handSize 13, slot 13 is left out.
     */
    public final void refreshHand()
    {
        sortTiles(hand, meldCount * 3, handSize - meldCount * 3);
    }

    /**
     * Appends a tile to leftovers, dropping it once all 14 places are used.
     */
    private void addLeftover(short tile)
    {
        if(leftoverCount < 14)
            leftovers[leftoverCount++] = tile;
    }

    /**
     * Records the set split of the concealed tiles with countSets mode 1. If the tiles complete a
     * hand, the split is copied into the melds and the hand is scored. Pattern hands are scored
     * from the tiles alone, since scoreHand returns before reading the meld arrays for them.
     */
    public final void tryAutoCall()
    {
        boolean complete = false;
        if(countSets(hand, meldCount * 3, 14 - meldCount * 3, 1, true) != 0)
        {
            complete = checkSpecialComplete();
            scoreHand(!complete);
        }
    }

}
