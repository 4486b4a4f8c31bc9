package unnamed;

import java.util.Stack;
import java.util.Vector;

public final class PredictiveInput {
    private boolean autoComplete = false;
    private boolean unique = true;
    private final boolean[] markers = new boolean[32];
    private ItemList pattern;
    private ItemState state = new ItemState();
    private final Stack stateStack = new Stack();
    private final Stack indexStack = new Stack();
    private int scanCount;
    private int scanPos;
    public MenuCatalog dictionary = null;
    private Vector candidates = new Vector();

    public PredictiveInput() {
    }

    private final void resetCursor() {
        this.scanCount = 0;
        this.scanPos = 0;
    }

    private final void clearCandidates() {
        this.candidates.removeAllElements();
    }

    private final boolean evaluatePattern(int index) {
        int markerIdx = 0;
        int nodeIdx;
        if (this.pattern == null) {
            return false;
        }
        PatternNode node = null;
        int entryValue = 0;
        int processed = 0;
        while (processed < this.pattern.size()) {
            markerIdx = entryValue;
            PatternNode currentNode = this.pattern.itemAt(processed);
            node = currentNode;
            boolean result = false;
            switch (node.type) {
                case 1: {
                    int expectedCode = ((StatusResult)node).code;
                    int actualCode = this.dictionary.getEntryType(index);
                    result = actualCode == expectedCode;
                    this.markers[markerIdx++] = result;
                    break;
                }
                case 2: {
                    int innerValue = ((Pair)node).first;
                    int outerValue = 0;
                    switch (innerValue) {
                        case 2: {
                            outerValue = this.dictionary.getGenreOffset(index);
                            break;
                        }
                        case 3: {
                            outerValue = this.dictionary.getArtistOffset(index);
                            break;
                        }
                        case 4: {
                            outerValue = this.dictionary.getAlbumOffset(index);
                            break;
                        }
                        default: {
                            outerValue = this.dictionary.getDataOffset(index);
                        }
                    }
                    result = this.dictionary.isLinked(outerValue, ((Pair)node).second);
                    this.markers[markerIdx++] = result;
                    break;
                }
                case 3: {
                    result = this.dictionary.isExpanded(index);
                    this.markers[markerIdx++] = result;
                    break;
                }
                case 4: {
                    result = this.dictionary.isSelectable(index);
                    this.markers[markerIdx++] = result;
                    break;
                }
                case 5: {
                    result = this.dictionary.isVisible(index);
                    this.markers[markerIdx++] = result;
                    break;
                }
                case 6: {
                    result = false;
                    this.markers[markerIdx++] = result;
                    break;
                }
                case 7: {
                    result = false;
                    this.markers[markerIdx++] = result;
                    break;
                }
                case 8: {
                    result = false;
                    this.markers[markerIdx++] = result;
                    break;
                }
                case 9: {
                    result = false;
                    this.markers[markerIdx++] = result;
                    break;
                }
                case 10: {
                    result = !this.markers[markerIdx - 1];
                    this.markers[markerIdx - 1] = result;
                    break;
                }
                case 11: {
                    --markerIdx;
                    result = this.markers[markerIdx - 1] & this.markers[markerIdx];
                    this.markers[markerIdx - 1] = result;
                    break;
                }
                case 12: {
                    --markerIdx;
                    result = this.markers[markerIdx - 1] | this.markers[markerIdx];
                    this.markers[markerIdx - 1] = result;
                    break;
                }
                case 13: {
                    result = false;
                    this.markers[markerIdx++] = result;
                    break;
                }
                case 14: {
                    result = true;
                    this.markers[markerIdx++] = result;
                    break;
                }
                default: {
                    return true;
                }
            }
            entryValue = markerIdx;
            ++processed;
        }
        nodeIdx = markerIdx;
        return !this.markers[nodeIdx - 1];
    }

    private final boolean matchesFilter(ItemState filter) {
        int pos = this.scanPos;
        if (this.evaluatePattern(pos)) {
            return false;
        }
        if (filter.rank >= 0 && this.dictionary.getEntryType(filter.rank) == 1) {
            int rootType = this.dictionary.getEntryLevel(filter.rank);
            if (rootType != 0 && rootType != this.dictionary.getEntryType(pos)) {
                return false;
            }
        }
        if (filter.entryType != 0 && filter.entryType != this.dictionary.getEntryType(pos)) {
            return false;
        }
        if (filter.artist != 0) {
            if (this.dictionary.getEntryType(pos) == 3) {
                return false;
            }
            int artistOffset = this.dictionary.getArtistOffset(pos);
            if (!this.dictionary.isLinked(artistOffset, filter.artist)) {
                return false;
            }
        }
        if (filter.album != 0) {
            if (this.dictionary.getEntryType(pos) == 4) {
                return false;
            }
            int albumOffset = this.dictionary.getAlbumOffset(pos);
            if (!this.dictionary.isLinked(albumOffset, filter.album)) {
                return false;
            }
        }
        if (filter.genre != 0) {
            if (this.dictionary.getEntryType(pos) == 2) {
                return false;
            }
            int genreOffset = this.dictionary.getGenreOffset(pos);
            if (!this.dictionary.isLinked(genreOffset, filter.genre)) {
                return false;
            }
        }
        if (this.autoComplete) {
            int k = 0;
            while (k < filter.sequence) {
                int storedIndex = (Integer)this.indexStack.elementAt(k);
                if (storedIndex == pos) {
                    return false;
                }
                ++k;
            }
        }
        if (filter.keys != null) {
            byte[] data = this.dictionary.data;
            int offset = this.dictionary.stringTableOffset + this.dictionary.getDataOffset(pos);
            Vector matchResult = filter.keys.match(data, offset, -1);
            if (matchResult == null) {
                return false;
            }
        }
        return true;
    }

    private final int findNextMatch(ItemState filter, int startIndex) {
        int targetCount = startIndex + filter.skip;
        if (targetCount < this.scanCount) {
            this.resetCursor();
        }
        while (this.scanPos < this.dictionary.entryCount) {
            if (this.matchesFilter(filter)) {
                if (this.scanCount == targetCount) {
                    return this.scanPos;
                }
                ++this.scanCount;
            }
            ++this.scanPos;
        }
        return -1;
    }

    private final void pushValue(int value) {
        this.stateStack.push(new Integer(value));
    }

    private final void pushPair(int value, int code) {
        this.pushValue(value);
        this.pushValue(code);
    }

    private final int popValue() {
        return (Integer)this.stateStack.pop();
    }

    private final void flushLiteral() {
        if (this.state.skip != 0) {
            this.pushPair(this.state.skip, 2);
            this.state.skip = 0;
        }
    }

    private final void flushRepeat() {
        if (this.state.position > 0) {
            this.pushPair(this.state.position, 8);
            this.state.position = 0;
        }
    }

    private final void collectMatches(ItemState filter, int limit) {
        int startPos = filter.skip;
        int endCount = limit + startPos;
        filter.skip = 0;
        this.resetCursor();
        int matchCount = 0;
        while (true) {
            if (this.findNextMatch(filter, matchCount) < 0) {
                break;
            }
            if (matchCount >= endCount) break;
            this.indexStack.push(new Integer(this.scanPos));
            ++matchCount;
        }
        filter.skip = startPos;
        if (matchCount != 0) {
            this.state.sequence = this.indexStack.size();
            this.pushPair(matchCount, 7);
        }
        this.resetCursor();
    }

    private final void restoreIndexStack(ItemState filter) {
        int shrink = this.popValue();
        this.indexStack.setSize(this.indexStack.size() - shrink);
        filter.sequence = this.indexStack.size();
    }

    private final void restoreKeys() {
        this.state.keys = (KeyPattern)this.stateStack.pop();
    }

    private final void clearLinkOfEntry() {
        int linkType = this.dictionary.getLinkType(this.popValue());
        switch (linkType) {
            case 2: {
                this.state.genre = 0;
                break;
            }
            case 3: {
                this.state.artist = 0;
                break;
            }
            case 4: {
                this.state.album = 0;
            }
        }
    }

    private final void clearLinkOfType() {
        int linkType = this.popValue();
        switch (linkType) {
            case 2: {
                this.state.genre = 0;
                break;
            }
            case 3: {
                this.state.artist = 0;
                break;
            }
            case 4: {
                this.state.album = 0;
            }
        }
    }

    private final int resolveCandidate(int state, int linkType, boolean strict) {
        if (state != 0) {
            return 0;
        }
        this.resetCursor();
        int ptrValue = 0;
        int matchIdx = 0;
        while (true) {
            int scanIndex;
            if ((scanIndex = this.findNextMatch(this.state, matchIdx)) < 0) {
                if (ptrValue != 0) {
                    matchIdx = 0;
                    while ((scanIndex = this.findNextMatch(this.state, matchIdx)) >= 0) {
                        if (this.dictionary.getEntryType(scanIndex) == linkType) {
                            if (!this.dictionary.isLinked(ptrValue, this.dictionary.getDataOffset(scanIndex))) {
                                return 0;
                            }
                        }
                        ++matchIdx;
                    }
                    this.pushPair(linkType, 4);
                }
                return ptrValue;
            }
            if (this.dictionary.getEntryType(scanIndex) != 5) {
                if (!strict) break;
            } else {
                int extractedValue = 0;
                switch (linkType) {
                    case 3: {
                        extractedValue = this.dictionary.getArtistOffset(scanIndex);
                        break;
                    }
                    case 4: {
                        extractedValue = this.dictionary.getAlbumOffset(scanIndex);
                        break;
                    }
                    default: {
                        extractedValue = this.dictionary.getGenreOffset(scanIndex);
                    }
                }
                if (ptrValue == 0) {
                    if (extractedValue == 0) {
                        return 0;
                    }
                    ptrValue = extractedValue;
                } else if (ptrValue != extractedValue) {
                    return 0;
                }
            }
            ++matchIdx;
        }
        return 0;
    }

    private final void propagate(boolean strict) {
        boolean changed;
        do {
            int resolved;
            changed = false;
            if ((resolved = this.resolveCandidate(this.state.artist, 3, strict)) != 0) {
                this.state.artist = resolved;
                changed = true;
            }
            if ((resolved = this.resolveCandidate(this.state.album, 4, strict)) != 0) {
                this.state.album = resolved;
                changed = true;
            }
            if ((resolved = this.resolveCandidate(this.state.genre, 2, strict)) != 0) {
                this.state.genre = resolved;
                changed = true;
            }
        } while (changed);
    }

    public final boolean setPattern(ItemList restrictions) {
        this.clearCandidates();
        this.resetCursor();
        if (restrictions == null || restrictions.isEmpty()) {
            this.pattern = null;
            return true;
        }
        int depth = 0;
        int k = 0;
        while (k < restrictions.size()) {
            switch (restrictions.itemAt(k).type) {
                case 1:
                case 2:
                case 3:
                case 6:
                case 7:
                case 13:
                case 14: {
                    ++depth;
                    if (depth < 32) break;
                    k = 1000;
                    break;
                }
                case 10: {
                    if (depth <= 0) {
                        k = 1000;
                    }
                    break;
                }
                case 11:
                case 12: {
                    if (depth <= 1) {
                        k = 1000;
                    }
                    --depth;
                    break;
                }
                default: {
                    k = 1000;
                }
            }
            ++k;
        }
        if (depth == 1) {
            this.pattern = restrictions;
            return true;
        }
        this.pattern = null;
        return false;
    }

    public final int getTextLength() {
        if (this.state.keys == null) {
            return 0;
        }
        return this.state.keys.size();
    }

    public final boolean undoStep() {
        if (this.state.skip != 0) {
            this.state.skip = 0;
            this.state.position = 0;
            return true;
        }
        this.clearCandidates();
        int operationType = 1;
        while (!this.stateStack.isEmpty() && operationType != 0) {
            int code = this.popValue();
            operationType = 1;
            switch (code) {
                case 0: {
                    operationType = 0;
                    break;
                }
                case 1: {
                    this.state.keys.popChar();
                    break;
                }
                case 2: {
                    this.state.skip = this.popValue();
                    break;
                }
                case 3: {
                    this.clearLinkOfEntry();
                    break;
                }
                case 4: {
                    this.clearLinkOfType();
                    break;
                }
                case 5: {
                    this.state.rank = this.popValue();
                    break;
                }
                case 6: {
                    this.restoreKeys();
                    break;
                }
                case 7: {
                    this.restoreIndexStack(this.state);
                    break;
                }
                case 8: {
                    this.state.position = this.popValue();
                    break;
                }
                case 9: {
                    this.state.entryType = this.popValue();
                }
            }
        }
        if (operationType == 0) {
            this.resetCursor();
            return true;
        }
        if (this.state.position != 0) {
            this.state.position = 0;
            return true;
        }
        return false;
    }

    public final boolean undoAll(boolean savePosition) {
        while (!(this.stateStack.isEmpty() && this.state.skip == 0)) {
            this.undoStep();
        }
        if (savePosition) {
            this.state.position = 0;
        }
        return true;
    }

    public final boolean addKey(char keyChar, int range) {
        char compareGreater = '\r';
        char compareLess = ' ';
        if (keyChar == '\u0000') {
            return false;
        }
        if (keyChar >= compareGreater && keyChar < compareLess) {
            return false;
        }
        this.clearCandidates();
        ItemState backup = this.state.copy();
        int initialSize = this.stateStack.size();
        if (this.state.keys == null) {
            this.state.keys = new KeyPattern();
        }
        this.state.keys.pushChar(keyChar);
        this.pushValue(0);
        this.flushRepeat();
        this.pushValue(1);
        this.flushLiteral();
        this.collectMatches(backup, range);
        this.propagate(false);
        this.resetCursor();
        if (!this.unique && this.findNextMatch(this.state, 0) < 0) {
            this.state = backup;
            this.stateStack.setSize(initialSize);
            this.indexStack.setSize(this.state.sequence);
            this.resetCursor();
            return false;
        }
        return true;
    }

    public final int getCandidateCount() {
        if (this.candidates.isEmpty()) {
            return this.collectCandidates();
        }
        return this.candidates.size();
    }

    private final int collectCandidates() {
        this.candidates.removeAllElements();
        int matchIdx = 0;
        int scanIndex;
        while ((scanIndex = this.findNextMatch(this.state, matchIdx)) >= 0) {
            this.candidates.addElement(new Integer(scanIndex));
            ++matchIdx;
        }
        return matchIdx;
    }

    private final Song buildWord(int entryIndex, int position) {
        ElementStack boxes = null;
        int offset = this.dictionary.getDataOffset(entryIndex);
        Vector strings = this.dictionary.getStrings(offset);
        String text = (String)strings.elementAt(0);
        if (this.state.keys != null) {
            boxes = this.state.keys.matchString(text);
        }
        return new Song(entryIndex, position, boxes, this.dictionary);
    }

    public final Song getWordAt(int idx) {
        int arrayIdx;
        if ((arrayIdx = this.findNextMatch(this.state, idx)) < 0) {
            return null;
        }
        return this.buildWord(arrayIdx, idx);
    }

    public final String getCandidate(int idx) {
        if (this.candidates.isEmpty()) {
            this.collectCandidates();
        }
        if (idx < this.candidates.size()) {
            int entryIdx = (Integer)this.candidates.elementAt(idx);
            int offset = this.dictionary.getDataOffset(entryIdx);
            Vector strings = this.dictionary.getStrings(offset);
            return (String)strings.elementAt(0);
        }
        return null;
    }

    public final char[] getTextChars() {
        if (this.state.keys == null) {
            return null;
        }
        int count = this.state.keys.size();
        char[] result = new char[count];
        int k = 0;
        while (k < count) {
            result[k] = ((Character)this.state.keys.elementAt(k)).charValue();
            ++k;
        }
        return result;
    }
}
