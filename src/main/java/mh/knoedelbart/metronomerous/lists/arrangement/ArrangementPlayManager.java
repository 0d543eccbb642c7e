/*
 * Steps through an arrangement's element list one beat at a time, expanding repeat sections, so a
 * player can ask for the beat element of each next beat. The position lives in currElem, currBar
 * and currBeatNr. repStack holds the repeats that are currently open, and currRepStatus keeps one
 * counter entry per repeat start met so far. setArrangementToPlay must run before
 * getNextArrElementBeat: it stores the arrangement, rewinds through resetPlayPosition and, for a
 * later start position, replays beats until that position is next. New start positions can also
 * arrive as events, and getArrangementPlayState copies the position into a snapshot object.
 */
package mh.knoedelbart.metronomerous.lists.arrangement;

import java.util.ArrayList;
import java.util.List;

import mh.knoedelbart.metronomerous.lists.arrangement.Events.NewStartPositionEvent;
import mh.knoedelbart.metronomerous.lists.arrangement.Events.NewStartPositionEventListener;

public class ArrangementPlayManager implements NewStartPositionEventListener {

    ////////////////////////////////////////////////////////////////////////////////

    int startElement = -1;
    /**
     * Bar within the start element at which playback begins, counted from 0.
     */
    int startBarInStartElement = 0;

    Arrangement arrangement;

    /**
     * Index in the element list of the beat element being played; resetPlayPosition sets it to the
     * first Beat element and getNextArrElementBeat moves it past repeat markers.
     */
    int currElem = -1;
    int currBar;
    /**
     * Beat within currBar; it is -1 right after a rewind so that the first getNextArrElementBeat
     * call lands on beat 0.
     */
    int currBeatNr;
    /**
     * Bars of all beat elements listed before the current one plus currBar, counted in list order
     * with repeats not added.
     */
    int currBarWihtinArrangement;

    /**
     * Open repeat sections, innermost last; each entry points back to its repeat start and to its
     * counter in currRepStatus.
     */
    List<RepetitionStackElement> repStack = new ArrayList<RepetitionStackElement>();
    /**
     * One counter per repeat start element met so far, found again by object identity; entries are
     * reset but not removed until the next rewind.
     */
    List<RepetitionStatusElement> currRepStatus = new ArrayList<RepetitionStatusElement>();


    ////////////////////////////////////////////////////////////////////////////////


    private ArrElementBeat getStartBeatElement() {

        // Uses the element at startElement when that index is positive, or the first beat element
        // otherwise, and gives null when the index lies past the list or no beat element exists.
        // Index 0 takes the second branch, so it yields the first Beat element even when element 0
        // is a repeat start.
        int beatElementIndex = startElement;

        Arrangement arr = this.arrangement;

        ArrElementBeat startElem = null;

        if (beatElementIndex > 0) {
            List<ArrangementElement> elemList = arr.getElementList();
            if (beatElementIndex >= elemList.size())
                return null;
            startElem = (ArrElementBeat) elemList.get(beatElementIndex);
        } else {

            List<ArrElementBeat> beatElemList = arr.getBeatElements();

            if (!beatElemList.isEmpty()) {
                startElem = beatElemList.get(0);
            }
        }
        return startElem;
    }


    /**
     * Falls back to 120 BPM when no start element is found; otherwise the element converts the
     * arrangement BPM to its own.
     */
    public int getStartBPM(int arrangementBPM) {
        ArrElementBeat startElem = getStartBeatElement();

        if (startElem != null)
            return startElem.getBpmToArrBpm(arrangementBPM);
        else
            return 120;
    }


    /**
     * Falls back to 4 beats per bar when no start element is found.
     */
    public int getStartBeatsPerBar() {
        ArrElementBeat startElem = getStartBeatElement();

        if (startElem != null)
            return startElem.getBeatsPerBar();
        else
            return 4;
    }


    /**
     * Only a different arrangement resets the start to its first beat index at bar 0; passing the
     * arrangement already held keeps the stored start position. A null arrangement, or one whose
     * first beat index is negative, is rejected with false and leaves the state untouched.
     */
    public boolean setArrangementToPlay(Arrangement arr) {

        if (arrangement != arr) {
            if (arr == null)
                return false;
            int beatIdx = arr.getFirstBeatIndex();
            if (beatIdx < 0)
                return false;

            this.startElement = beatIdx;
            this.startBarInStartElement = 0;
        }

        return setArrangementToPlay(arr, this.startElement, this.startBarInStartElement);

    }


    /**
     * Rejects null and arrangements without beat elements before storing anything, then stores the
     * start and rewinds.
     */
    public boolean setArrangementToPlay(Arrangement arr, int startElementIndex, int startBarInStartElem) {

        if (arr == null)
            return false;

        if (arr.getBeatElements().size() <= 0)
            return false;

        arrangement = arr;

        startElement = startElementIndex;
        startBarInStartElement = startBarInStartElem;

        resetPlayPosition();

        if (arr != null) {
            // Wenn ein Element > 0 angegeben wurde, soll dieses als erstes wiedergegeben werden, aber es wird trotzdem der Wiederholungsmechanismus von ggf. vorherigen Elementen berücksichtigt.
            // Dazu machen wir einfach die Schleife so lange durch, wie startElement angibt, dann ist man dort.

            if (startElementIndex > 0 || startBarInStartElement > 0) {
                // The start is reached by playing beats from the beginning, so the repeat counters
                // are in the state they would have when playback got there. loopCnt counts the
                // getNextArrElementBeat calls made.
                int loopCnt = 0;

                while (true) {
                    // immer noch nicht da ...
                    if (currElem >= startElementIndex) {
                        // The beat inside the bar is not checked, so the stop comes on beat 0 of
                        // the first bar that meets both conditions.
                        if (currBar >= startBarInStartElement)
                            break;
                    }

                    loopCnt++;

                    ArrElementBeat elemTmp = getNextArrElementBeat();

                    // A null result means playback ended before the position was reached, as with
                    // a trailing empty repeat of 0 runs; the cap of 100000 calls stops endless
                    // repeats. In both cases the requested start is dropped and playback begins at
                    // the start of the arrangement.
                    if (elemTmp != null && loopCnt <= 100000)
                        continue;

                    // kA was da los ist oder es wird wohl unendlich lang dauern, also verwerfen wir die Angabe
                    startElement = -1;
                    startBarInStartElement = 0;

                    loopCnt = 0;

                    break;
                }

                // Rewinds and replays one call fewer than were needed, so the caller's next
                // getNextArrElementBeat returns the first beat at the start position. Example: if
                // the third call reached it, two calls are replayed and the player's own call is
                // the third.
                resetPlayPosition();

                for (int loopCntTmp = 0; loopCntTmp < loopCnt - 1; loopCntTmp++) {
                    getNextArrElementBeat();
                }

            }
        }


        return true;
    }


    /**
     * Clears both repeat lists, then walks the list from index 0, opening a repeat for each repeat
     * start and closing the innermost one for each repeat end until a Beat element is found. The
     * walk has no end check, so the arrangement must hold a Beat element; setArrangementToPlay
     * checks this before calling.
     */
    private void resetPlayPosition() {
        currBeatNr = -1;    // das wird beim ersten Takt mit hochgezählt!
        currBar = 0;
        currBarWihtinArrangement = 0;

        repStack.clear();
        currRepStatus.clear();

        Arrangement arrangement = this.arrangement;

        /// Der erste Wert, mit dem was passiert, ist currElem, von daher ist der Array-Index/-Typ egal.
        /// currElem soll am ende den Element-index haben, mit dem mit Beat-Abspiel begonnen werden soll
        int currElemTmp = 0;

        if (arrangement != null) {

            List<ArrangementElement> elemList = arrangement.getElementList();

            while (true) {

                currElem = currElemTmp;

                if (elemList.get(currElem).getType() == Arrangement.ArrElementType.Beat)
                    break;


                ArrangementElement elem = elemList.get(currElem);

                if (elem.getType() == Arrangement.ArrElementType.RepeatStart) {

                    ArrElementRepStart repElem = (ArrElementRepStart) elem;

                    // Stores the runs, the marker's position and the index its status entry gets
                    // from the add that follows.
                    RepetitionStackElement repStackElem = new RepetitionStackElement(repElem.getRuns(), currElem, currRepStatus.size());
                    repStack.add(repStackElem);

                    currRepStatus.add(new RepetitionStatusElement(repElem));
                }

                if (elem.getType() == Arrangement.ArrElementType.RepeatEnd && repStack.size() > 0) {
                    repStack.remove(repStack.size() - 1);
                }

                currElemTmp++;
            }
        }
    }


    /**
     * Advances by one beat and returns the beat element that beat belongs to, or null once the
     * list is exhausted; the arrangement must be set. Example with 4 beats per bar and 2 bars:
     * calls 1 to 4 give bar 0 beats 0 to 3, call 5 moves to bar 1, and call 9 leaves the element
     * and walks over repeat markers to the next Beat element.
     */
    public ArrElementBeat getNextArrElementBeat() {

        List<ArrangementElement> elemList = arrangement.getElementList();

        if (currElem >= elemList.size())
            return null;


        // Zurückgegebenen Beat sichern.
        ArrElementBeat arrElemBeat = (ArrElementBeat) elemList.get(currElem);

        // Takt hochzählen
        currBeatNr++;
        if (currBeatNr >= arrElemBeat.getBeatsPerBar()) {
            currBar++;
            currBeatNr = 0;
            if (currBar >= arrElemBeat.getBars()) {

                currElem++;
                currBar = 0;

                if (currElem >= elemList.size())
                    return null;

                ArrangementElement currElemElem = elemList.get(currElem);


                // Each repeat start or end marker either moves currElem on or ends playback with
                // null.
                while (currElemElem.getType() != Arrangement.ArrElementType.Beat) {

                    /////////////////////////////////////////////////////
                    // Wiederholungen verwalten.


                    // Wiederholungs-Start
                    if (currElemElem.getType() == Arrangement.ArrElementType.RepeatStart) {
                        ArrElementRepStart repStart = (ArrElementRepStart) currElemElem;

                        // im RepetitionStatus die gehörige Elem suchen
                        int repStatIdx = 0;
                        boolean found = false;
                        // A repeat start met again, for example inside an outer repeat, reuses its
                        // counter entry instead of adding another, so the indices held on the
                        // stack stay valid.
                        while (repStatIdx < currRepStatus.size()) {
                            RepetitionStatusElement repStatTmp = currRepStatus.get(repStatIdx);
                            if (repStatTmp.arrelem == repStart) {
                                // welche gefunden. Auf initiale Anzahl zurücksetzen
                                repStatTmp.reset();
                                found = true;
                                break;
                            }
                            repStatIdx++;
                        }
                        if (!found) {

                            // Status-Liste um neues Element ergänzen
                            repStatIdx = currRepStatus.size();
                            RepetitionStatusElement repStatTmp = new RepetitionStatusElement(repStart);
                            currRepStatus.add(repStatTmp);
                        }

                        // Stack mit neuem Element füllen
                        RepetitionStackElement repStackElem = new RepetitionStackElement(repStart.getRuns(), currElem, repStatIdx);
                        repStack.add(repStackElem);


                        // Wenn Wiederholungsstart da ist, dann kann nicht sofort Wiederholung zuende sein!!
                        currElem++;
                        if (currElem >= elemList.size())
                            return null;
                        currElemElem = elemList.get(currElem);

                        // Kurz das ganze Patterns verweigen, ggf. hat der Nutzer 0 Wiederholungen gesetzt
                        if (repStart.getRuns() == 0 && currElemElem.getType() == Arrangement.ArrElementType.RepeatEnd)
                            return null;

                    } else

                        //////////////////////
                        // Wiederholungs-Ende //
                        //////////////////////
                        if (currElemElem.getType() == Arrangement.ArrElementType.RepeatEnd) {


                            // Each repeat end closes the innermost open repeat: its run count
                            // rises by one and its status counter falls by one.
                            if (repStack.size() > 0) {

                                // letzte Wiederholung auf dem Stack holen
                                RepetitionStackElement repStackElem = repStack.get(repStack.size() - 1);

                                // Zähler hochzählen.
                                repStackElem.currRun++;

                                // im RepetitionStatus die gehörige Elem suchen
                                RepetitionStatusElement repStatTmp = currRepStatus.get(repStackElem.indexInCurrRepStatus);
                                repStatTmp.repetitions--;

                                // wir sind noch nicht durch mit unserer Wiederholung
                                if (!repStackElem.endReached()) {
                                    // Jumps to the element right after the repeat start, so the
                                    // start marker is not pushed onto the stack again.
                                    currElem = repStackElem.indexRepStart + 1;
                                    currElemElem = elemList.get(currElem);


                                    // Falls wir wiederholen, sind innere Wiederholungen zurückzusetzen, damit das Spiel von Neuem losgehen kann.
                                    for (int repStatIdx = repStackElem.indexInCurrRepStatus + 1; repStatIdx < currRepStatus.size(); repStatIdx++) {
                                        // Covers every counter entry appended after this repeat's
                                        // own entry, not only the directly nested ones.
                                        currRepStatus.get(repStatIdx).reset();
                                    }

                                } else {
                                    // Wiederholungen sind fertisch
                                    // Liste wieder etwas aufräumen

                                    // gehörige Elemente der Status-Liste sind eh schon runtergezählt.

                                    repStack.remove(repStackElem);            // Und Stack zuende Wiederholungen
                                    // jetzt noch Wiederholungsende-Element überspringen
                                    currElem++;
                                    if (currElem >= elemList.size())
                                        return null;

                                    // Und das nächste Element holen
                                    currElemElem = elemList.get(currElem);
                                }

                            } else
                                // wir haben keinen Stack für Wiederholungen. Scheint also (zu unrecht vom User) am Anfang ein Wiederholungsende zu stehen. Wollen wir das einfach überspringen ...
                            {
                                // A repeat end with no open repeat is stepped over.
                                currElem++;
                                if (currElem >= elemList.size())
                                    return null;
                                currElemElem = elemList.get(currElem);
                            }

                        }

                }


                // Only reached after wrapping past the element's last bar, so the returned element
                // changes only then.
                arrElemBeat = (ArrElementBeat) currElemElem;
            }

        }


        // Recomputed on each call: bars of the beat elements before the current one, matched by
        // identity, plus currBar. Example: beat elements of 4 and 8 bars while at bar 2 of the
        // second gives 6; passes through repeats add nothing.
        currBarWihtinArrangement = 0;
        for (ArrElementBeat ab : arrangement.getBeatElements()) {
            if (ab == arrElemBeat) {
                currBarWihtinArrangement += currBar;
                break;
            } else {
                currBarWihtinArrangement += ab.getBars();
            }
        }

        ////////////////////////////////////////////////////////////////////////////////////////////////////

        return arrElemBeat;
    }


    ////////////////////////////////////////////////////////////////////////////////

    @Override
    public void handleNewStartPositionEvent(NewStartPositionEvent event) {
        // Replaces the arrangement and start position with those the event carries and rewinds;
        // the boolean result is dropped.
        this.setArrangementToPlay(event.arrangement, event.startElement, event.startBarInStartElement);
    }

    ////////////////////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////////////////////////////////


    public class ArrangementPlayState {

        /**
         * Snapshot of the play position; the ints are copied values, while the repeat fields refer
         * to the manager's own objects.
         */
        public int currBar = 0;
        public int currBeatNr = 0;
        public int currElementIndex = 0;

        public List<RepetitionStatusElement> currAllRepStatus = null;
        public RepetitionStackElement currRepStatus = null;

        public int startElementIndex = 0;
        public int startBarInStartElement = 0;

        public int currentBarWithinArrangement = 0;
        public int barsWithinArrangement = 0;

        public boolean useBeatSoundMaps = true;
    }

    /**
     * currAllRepStatus is the live list, so later playback changes show through it; currRepStatus
     * is the innermost open repeat or null. barsWithinArrangement sums each beat element's bars
     * once, ignoring repeats, and the arrangement must be set.
     */
    public ArrangementPlayState getArrangementPlayState() {

        ArrangementPlayState state = new ArrangementPlayState();

        state.currBar = currBar;
        state.currBeatNr = currBeatNr;
        state.currElementIndex = currElem;

        state.currAllRepStatus = currRepStatus;

        if (!repStack.isEmpty()) {
            state.currRepStatus = repStack.get(repStack.size() - 1);
        } else {
            state.currRepStatus = null;
        }

        state.startElementIndex = startElement;
        state.startBarInStartElement = startBarInStartElement;

        state.currentBarWithinArrangement = currBarWihtinArrangement;

        state.barsWithinArrangement = 0;
        for (ArrElementBeat beatElem : arrangement.getBeatElements()) {
            state.barsWithinArrangement += beatElem.getBars();
        }

        state.useBeatSoundMaps = this.arrangement.getUseBeatSoundMaps();

        return state;
    }


    ////////////////////////////////////////////////////////////////////////////////

    public class RepetitionStackElement {
        /**
         * Index of the repeat start element in the element list, used as the jump target at each
         * repeat end.
         */
        private int indexRepStart;
        private int indexInCurrRepStatus;     // Index des korrespondierenden Elements in der Liste currRepStatus
        /**
         * Number of passes through the section; 0 means it repeats without end.
         */
        private int runs;
        private int currRun;

        public RepetitionStackElement(int runs, int indexRepStart, int indexInCurrRepStatus) {
            this.runs = runs;
            this.indexRepStart = indexRepStart;
            this.currRun = 0;
            this.indexInCurrRepStatus = indexInCurrRepStatus;
        }

        /**
         * With runs 3 the section plays three times: the end marker raises currRun to 1 and then 2
         * with a jump back each time, and at 3 playback moves on. Runs 0 never reports the end.
         */
        public boolean endReached() {
            if (runs == 0)
                return false;
            else
                return currRun >= runs;
        }

        /**
         * Passes still to play, or -1 for a section without end.
         */
        public int openRuns() {
            if (runs == 0) {
                return -1;
            } else {
                return runs - currRun;
            }
        }

    }


    ////////////////////////////////////////////////////////////////////////////////


    public class RepetitionStatusElement {
        ArrElementRepStart arrelem;
        /**
         * Counts down from the element's runs by one per repeat end reached; reset restores it.
         */
        int repetitions;

        public RepetitionStatusElement(ArrElementRepStart arrelem) {
            this.arrelem = arrelem;
            this.reset();
        }


        /**
         * Copies the element reference and the current counter value.
         */
        public RepetitionStatusElement(RepetitionStatusElement orig) {
            this.arrelem = orig.arrelem;
            this.repetitions = orig.repetitions;
        }


        public void reset() {
            repetitions = arrelem.getRuns();
        }

    }


}
