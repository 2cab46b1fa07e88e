/*
 * Parses XML documents on request. dispatch starts a load keyed by the request string through
 * self(), and onLoaded later feeds the bytes for that key into a pull-style state machine whose
 * items become calls on an XmlDocument obtained from self(). A PARSE event then reports either the
 * document or failure. The input is read through a ByteCursor chosen by byte order mark or by
 * UTF-8 validity, and every helper reads characters through the shared cursor fields current and
 * next. Each parse step starts at position, sets state and the matching token, attrValue or text,
 * and hands its end offset back through parser.next, which the caller must read before the next
 * readChar overwrites it. All parse state lives in instance fields and is reset after each
 * document, so only one parse can run at a time.
 */
package unnamed;

// Non-validating XmlParser
public final class XmlLoader extends BasePeer {

    // dispatch table index contants
    private static final int PARSE = 0;
    /**
     * PARSE is also the event identifier that onLoaded passes to fireEvent.
     */
    private static final int CANCEL = 1;
    
    // private State variables

    public ByteCursor cursor = null;
    /**
     * Bytes of the document being parsed; held only for the duration of one parseDocument call.
     */
    public byte[] input;
    /**
     * Current parser state, one of the constants below; it is changed only through setState, which
     * also clears token, attrValue and text.
     */
    public int state;
    /**
     * Offset in input where the next parse step begins; moved past each item once it has been
     * accepted.
     */
    public int position;
    /**
     * Element or attribute name for TAG, ATTR and END.
     */
    public String token;
    /**
     * Name of the element opened most recently, kept so that a "/>" can produce an END carrying
     * that name.
     */
    public String openTagName;
    /**
     * Attribute value, valid while state is ATTR.
     */
    public String attrValue;
    /**
     * Character data for TEXT, or the body of a processing instruction or declaration.
     */
    public String text;

    /**
     * Key of the outstanding load; it stays set from a PARSE until onLoaded handles a result with
     * the same key, and results for any other key are ignored.
     */
    public String requestKey;

    // constructor
    public XmlLoader(Object aSelf) {
        super(aSelf);
    }
    
    // looks up the index of a call-in by name
    public final int findIndex(final String aMethod)
    {
        // Only the exact, case-sensitive name "XMLParser" maps, to index 0; any other name yields
        // -1.
        if ("XMLParser".compareTo(aMethod) == 0) {
            return 0;
        }
        return -1;
    }
  
    /**
     * index is not read. PARSE takes one string argument, used as both the event key and the
     * payload. A new parse cancels the outstanding one first, so only one request is tracked. Any
     * other method calls reader.unknownCall().
     */
    public final void dispatch(final int index,
                               final int method,
                               final ArgumentReader reader) {

        switch (method) {

            case PARSE:
                String key;
                Object[] args;

                // One STRING_TAG slot; after readArgs succeeds, the key is read back from args[0].
                args = new Object[] {STRING_TAG};
                if (reader.readArgs(args)) {
                    if (null != requestKey) {
                        self().cancelLoad(requestKey, requestKey);
                    }
                    key = (String)args[0];
                    // requestKey is recorded before startLoad, so that onLoaded finds the key set
                    // whenever the matching result arrives.
                    requestKey = key;
                    self().startLoad(key, key);
                }
                break;
            
            case CANCEL:
                // Cancels the outstanding load, if there is one; requestKey itself is left
                // unchanged on this path.
                if (null != requestKey) {
                    self().cancelLoad(requestKey, requestKey);
                }
                break;
                
            default:
                reader.unknownCall();
        }    
    }
    
    /**
     * Finishes the outstanding request. A null message, malformed input or an exception during
     * parsing all fire PARSE with code 1 and an Integer 0; success fires code 0 with the document
     * wrapped in a Slot, after requestKey has been stored in the document's data field.
     */
    public final void onLoaded(final Object key, final PendingMessage message) {

        XmlDocument parsed;

        if ((requestKey != null) && requestKey.equals(key)) {

            if (null == message) {
                parsed = null;
            }
            else {
                parsed = parseDocument(message.getBytes());
            }

            if (parsed != null) {
                parsed.data = requestKey;
                self().fireEvent(PARSE,
                                    0,
                                    new Object[] {requestKey, 
                                                  new Slot(parsed, 0)});
            } else {
                self().fireEvent(PARSE,
                                    1,
                                    new Object[] {requestKey, 
                                                  new Integer(0)});
            }

            // Cleared last, so that a later PARSE does not cancel a load that has already
            // completed.
            requestKey = null;
        }
    }
    
    // XML parser, states and reader
    
    private static final int ERROR = 0;
    /**
     * START, PI and DECL carry nothing for parseDocument to emit; TAG, ATTR, TEXT and END each map
     * to one XmlDocument call; ERROR and DONE stop the loop.
     */
    private static final int START = 1;
    private static final int PI = 2;
    private static final int DECL = 3;
    private static final int TAG = 4;
    private static final int ATTR = 5;
    private static final int TEXT = 6;
    private static final int END = 7;
    private static final int DONE = 8;

    /**
     * Runs the state machine over data and returns the filled XmlDocument, or null for empty
     * input, malformed markup or any exception. Each pass of the loop first emits the item that
     * the previous step left in state and then advances, so the pass in START only advances.
     */
    private XmlDocument parseDocument(byte[] data) {

        XmlDocument result;

        // Leaves state at START, or at ERROR for null or empty input; in the ERROR case the loop
        // is skipped and the ERROR check below turns result into null.
        setInput(data);

        try {

            // The document is looked up by name on self(); if it is not an XmlDocument, the
            // ClassCastException is caught below and null is returned.
            result = (XmlDocument)self().lookupChild("XMLData");

            // ERROR and DONE are the only terminal states; every other state advances through
            // advance.
            while (state != DONE && ERROR != state) {
                switch (state) {
                        
                    case TAG:
                        result.openElement(token);
                        break;
                        
                    case ATTR:
                        result.addAttribute(token, attrValue);
                        break;
                        
                    case TEXT:
                        result.addText(text);
                        break;
                        
                    case END:
                        result.closeElement();
                        break;
                        
                    // START, PI and DECL end up here: a processing instruction or a declaration is
                    // parsed, but nothing is added to the document.
                    default:
                        break;
                }
                advance();
            }

            result.trimToSize();
        }
        catch (Exception e) {
            result = null;
        }

        // Malformed markup ends in state ERROR rather than in an exception, so it is turned into
        // null here as well.
        if (ERROR == state) {
            result = null;
        }
        
        // Runs after success and after failure alike, dropping the references to the input and
        // leaving state at DONE.
        resetParser();
        // removeChild is given result even when result is null.
        self().removeChild(result);
        return result;
    }
    
    /**
     * Prepares a parse: null or empty input goes straight to ERROR; otherwise a reader is chosen
     * for the encoding and state becomes START.
     */
    private void setInput(byte[] bytes)
    {
        this.input = bytes;

        if (null == bytes || 0 >= bytes.length) {
            setState(ERROR);
            return;
        }

        if ((cursor = openReader(bytes, bytes.length)) != null) {
            // Position is 0 rather than the byte order mark length, because the BOM-aware readers
            // add start themselves when they are asked for offset 0.
            position = 0;
            setState(START);
            return;
        }
        setState(ERROR);
    }
    
    private void resetParser()
    {
        setState(DONE);
        if (null != input) {
            input = null;
        }
        cursor = null;
        position = 0;
        token = null;
        openTagName = null;
        attrValue = null;
        text = null;
    }

    /**
     * Writes a code point above 0xFFFF as a UTF-16 surrogate pair; callers use it only when the
     * upper 16 bits are nonzero. Example U+1F600: the plane is 1 and 1 - 1 = 0; (0x1F600 & 0xFC00)
     * >>> 10 = 0x3D, so first = 0xD83D; 0x1F600 & 0x3FF = 0x200, so second = 0xDE00.
     */
    private static void appendCodePoint(int cp,
                                        StringBuffer buf) {

        final int first =
             (0xD800 | ((((cp & 0x1F0000) >>> 16) - 1) << 6) |
             ((cp & 0x00FC00) >>> 10));
        final int second = (0xDC00 | (cp & 0x0003FF));

        buf.append((char)first);
        buf.append((char)second);
    }

    // Fill state vars to prepare for parse
    private ByteCursor openReader(byte[] data,
                                  int len) {
    
        ByteCursor result;
    
        result = null;
        
        if ((null != data) && (len > 0)) {

            // UTF-16 byte order marks are recognised, but these readers never yield a character
            if ((len > 2) &&
                (0 == (len % 2)) &&
                (-1 == data[0]) &&
                (-2 == data[1])) {
                result = new ByteCursor(this, data, 2) {
                    public final boolean readChar(int index) {
                        if (0 == index) {
                            index += start;
                        }
                        
                        if (index < data.length && index >= 0) {
                            return false;
                        }
                        
                        return false;
                    }
                };
            }
            else if ((len > 2) &&
                     (0 == (len % 2)) &&
                     (-2 == data[0]) &&
                     (-1 == data[1])) {
                result = new ByteCursor(this, data, 2) {
                    public final boolean readChar(int index) {
                        if (0 == index) {
                            index += start;
                        }
                        
                        if (index < data.length && index >= 0) {
                            return false;
                        }
                        
                        return false;
                    }
                };
            }
            else if (isUtf8(data)) {
                int offset = 0;
                if ((-17 == data[0]) &&
                    (-69 == data[1]) &&
                    (-65 == data[2])) {
                    offset = 3;  // check for UTF-8 byte order mark
                }
                
                // Decodes one UTF-8 sequence of 1 to 4 bytes at index into current and sets next
                // past the bytes consumed. It returns false on an invalid lead byte or a missing
                // continuation byte, and in that case next stops just past the last byte that was
                // read.
                result = new ByteCursor(this, data, offset) {
                    public final boolean readChar(int index) {
                        int c1, c2, c3, c4;
                        int count;
                        boolean ok;
                    
                        ok = true;
                        
                        // Offset 0 stands for the start of the document and is moved past the byte
                        // order mark; any other offset is used as an absolute position.
                        if ((0 == index) && (this.start > 0)) {
                            index += start;
                        }
                        
                        if (index >= data.length || index < 0) {
                            return false;
                        }
                        
                        count = index;
                        current = 0;
                        c1 = data[count];
                        // c1 is the sign-extended byte, so the masks still test the raw bit
                        // pattern: for example, 0xC3 is -61, and -61 & 0xE0 is 0xC0.
                        if (0 == (c1 & 0x80)) {
                            current = c1 & 0x7F;
                            count++;
                        }
                        else if (0xC0 == (c1 & 0xE0)) {
                            // Two-byte example C3 A9: (0xC3 & 0x1F) << 6 = 0xC0, then 0xA9 & 0x3F
                            // = 0x29 is ORed in, so current = 0xE9 and next = index + 2.
                            current = (c1 & 0x1F) << 6;
                            count++;
                            if ((count < data.length) &&
                                (0x80 == (0xC0 & data[count]))) {
                                c2 = data[count++];
                                current |= (c2 & 0x3F);
                            }
                            else {
                                ok = false;
                            }
                        }
                        else if (0xE0 == (c1 & 0xF0)) {
                            current = (c1 & 0xF) << 12;
                            count++;
                            if ((count < data.length) &&
                                (0x80 == (0xC0 & data[count]))) {
                                c2 = data[count++];
                                current |= (c2 & 0x3F) << 6;
                                if ((count < data.length) &&
                                    (0x80 == (0xC0 & data[count]))) {
                                    c3 = data[count++];
                                    current |= c3 & 0x3F;
                                }
                                else {
                                    ok = false;
                                }
                            }
                            else {
                                ok = false;
                            }
                        }
                        else if (0xF0 == (c1 & 0xF8)) {
                            current = (c1 & 0x7) << 18;
                            count++;
                            if ((count < data.length) &&
                                (0x80 == (0xC0 & data[count]))) {
                                c2 = data[count++];
                                current |= (c2 & 0x3F) << 12;
                                if ((count < data.length) &&
                                    (0x80 == (0xC0 & data[count]))) {
                                    c3 = data[count++];
                                    current |= (c3 & 0x3F) << 6;
                                    if ((count < data.length) &&
                                        (0x80 == (0xC0 & data[count]))) {
                                        c4 = data[count++];
                                        current |= c4 & 0x3F;
                                    }
                                    else {
                                        ok = false;
                                    }
                                }
                                else {
                                    ok = false;
                                }
                            }
                            else {
                                ok = false;
                            }
                        }
                        else {
                            ok = false;
                        }
                        
                        // Zero, including the value left behind by an invalid lead byte, is
                        // reported as a space, so skipWhiteSpace treats it as white space.
                        if (0 == current) {
                            current = ' ';
                        }
                        
                        next = count;
                        
                        return ok;
                    }
                };
            }
            else {
                // Fallback for input that is not valid UTF-8: every in-range offset succeeds, and
                // next is always index + 1.
                result = new ByteCursor(this, data, 0) {
                    public final boolean readChar(int index) {
                        boolean result;
                    
                        if ((index >= data.length) || (index < 0)) {
                            result = false;
                        }
                        else {
                            // Each byte is one character, so bytes from 0x80 up are U+0080 to
                            // U+00FF.
                            current = data[index] & 0xFF;
                            if (0 == current) {
                                current = ' ';
                            }
                            next = index + 1;
                            result = true;
                        }
            
                        return result;
                    }
                };
            }
        }
    
        return result;
    }

    /**
     * After a start tag or an attribute, the next item is either another attribute or the end of
     * the tag, so parseTagEnd runs; in every other state the next item is general markup or text.
     */
    private void advance() {

        if (null == cursor) {
            setState(ERROR);
            return;
        }

        if ((TAG == state) || (ATTR == state)) {
            parseTagEnd();
        }
        else {
            parseMarkup();
        }
    }

    /**
     * Continues inside a start tag. After white space, '>' ends the tag and the next item is
     * parsed at once, "/>" yields END, and anything else begins another attribute. The end of
     * input or any failed read sets ERROR.
     */
    private void parseTagEnd() {
    
        boolean result;
        ByteCursor parser;
        int count;
        int c;
    
        parser = cursor;

        // Parse white space
        result = skipWhiteSpace(position);
        count = parser.next;
        if (result) {
            result = parser.readChar(count);
        }
        
        if (result) {
            c = parser.current;
            count = parser.next;
            
            if ('>' == c) {
                // parseMarkup runs immediately, so the '>' produces no state of its own; the state
                // left behind belongs to whatever follows the tag.
                position = count;
                parseMarkup();
            }
            else if ('/' == c) {
    
                // "/>" closes the element that was just opened
                result = parser.readChar(count) &&
                         ((c = parser.current) != -1) &&
                         (0 != (count = parser.next)) &&
                         ('>' == c);

                if (result) {
                    // setState(END) clears both token and openTagName, so the name is saved first
                    // and then written back as the END token.
                    String tagName = openTagName;
                    setState(END);
                    token = tagName;
                    position = count;
                }
            }
            else {
                // parseAttribute starts again from position, so the character just read is read
                // again as the first character of the name.
                parseAttribute();
            }
        }

        if (!result) {
            setState(ERROR);
        }
    }

    /**
     * Reads the next item after position. Leading white space and comments are skipped first, and
     * reaching the end there means the document is DONE; a comment left open fails the parse.
     * "<?", "<!" not followed by '-' or '[', "</" and a plain '<' go to their own parsers.
     * Everything else is read as text, "<![CDATA[" included; any other '<' fails the parse.
     */
    private void parseMarkup() {
    
        ByteCursor parser;
        int c;
        int markup;
        int count;
        int tagStart;
        boolean result;
        int start = position;
    
        parser = cursor;

        // Skip leading white space and comments
        result = skipWhiteSpace(start);
        
        // skipWhiteSpace reports where it stopped through parser.next.
        count = parser.next;
        if (result && parser.atEnd(count)) {
            setState(DONE);
            return;
        }
       
        if (result) {
            result = parser.readChar(count);
        }
        
        // These are taken even when the read failed; they are used only inside the result branch
        // below.
        tagStart = parser.next;
        c = parser.current;

        if (result) {
            // The second character chooses the branch. Each step captures parser.next into count
            // as it goes, because every readChar overwrites current and next.
            if ('<' == c &&
                parser.readChar(tagStart) &&
                ((markup = parser.current) != -1) &&
                (0 < (count = parser.next)) &&
                ('!' != markup ||
                 (parser.readChar(count) &&
                  ((c = parser.current) != -1) &&
                  ('-' != c) &&
                  ('[' != c)))) {

                if ('?' == markup) {
                    position = count;
                    parseProcessingInstruction();
                }
                else if ('!' == markup) {
                    position = count;
                    parseDeclaration();
                }
                else if ('/' == markup) {
                    position = count;
                    parseEndTag();
                }
                else {
                    // For a plain start tag, position is tagStart, just after '<', so the name
                    // starts there; the other branches also skip the marker character.
                    position = tagStart;
                    parseStartTag();
                }
            }
            else {

                StringBuffer buf = new StringBuffer();
                // The text scan restarts from start, not from the offset skipWhiteSpace reached, so
                // white space and comments before the text are read again. Comments are dropped,
                // but the white space stays in the text. position ends on the '<' that stopped the
                // scan, which is left for the next step. A '<' that starts no markup stops the scan
                // where it began, and the parse fails.
                if (readText('<', start, parser.data.length, buf) && parser.next > start) {
                    setState(TEXT);
                    position = parser.next;
                    text = buf.toString();
                }
                else {
                    result = false;
                }
            }
        }
    
        if (!result) {
            setState(ERROR);
        }
    }

    /**
     * Validates the whole array by decoding it with a UTF-8 reader from offset 0. It succeeds only
     * if every sequence decodes and the scan reaches data.length, so pure ASCII passes, and a
     * leading byte order mark is decoded as an ordinary three-byte sequence.
     */
    private boolean isUtf8(byte[] data)
    {
        boolean result;
        int index;
        
        result = false;

        if ((null != data) && (data.length > 0)) {

            // The same decoder as the UTF-8 reader in openReader, built here with start 0.
            ByteCursor parser = new ByteCursor(this, data, 0) {
                public final boolean readChar(int index) {
                    int c1, c2, c3, c4;
                    int count;
                    boolean ok;

                    ok = true;
                            
                    if ((0 == index) && (this.start > 0)) {
                        index += start;
                    }
                    
                    if (index >= data.length || index < 0) {
                        return false;
                    }
                    
                    count = index;
                    current = 0;
                    c1 = data[count];
                    if (0 == (c1 & 0x80)) {
                        current = c1 & 0x7F;
                        count++;
                    }
                    else if (0xC0 == (c1 & 0xE0)) {
                        current = (c1 & 0x1F) << 6;
                        count++;
                        if ((count < data.length) &&
                            (0x80 == (0xC0 & data[count]))) {
                            c2 = data[count++];
                            current |= (c2 & 0x3F);
                        }
                        else {
                            ok = false;
                        }
                    }
                    else if (0xE0 == (c1 & 0xF0)) {
                        current = (c1 & 0xF) << 12;
                        count++;
                        if ((count < data.length) &&
                            (0x80 == (0xC0 & data[count]))) {
                            c2 = data[count++];
                            current |= (c2 & 0x3F) << 6;
                            if ((count < data.length) &&
                                (0x80 == (0xC0 & data[count]))) {
                                c3 = data[count++];
                                current |= c3 & 0x3F;
                            }
                            else {
                                ok = false;
                            }
                        }
                        else {
                            ok = false;
                        }
                    }
                    else if (0xF0 == (c1 & 0xF8)) {
                        current = (c1 & 0x7) << 18;
                        count++;
                        if ((count < data.length) &&
                            (0x80 == (0xC0 & data[count]))) {
                            c2 = data[count++];
                            current |= (c2 & 0x3F) << 12;
                            if ((count < data.length) &&
                                (0x80 == (0xC0 & data[count]))) {
                                c3 = data[count++];
                                current |= (c3 & 0x3F) << 6;
                                if ((count < data.length) &&
                                    (0x80 == (0xC0 & data[count]))) {
                                    c4 = data[count++];
                                    current |= c4 & 0x3F;
                                }
                                else {
                                    ok = false;
                                }
                            }
                            else {
                                ok = false;
                            }
                        }
                        else {
                            ok = false;
                        }
                    }
                    else {
                        ok = false;
                    }
        
                    if (0 == current) {
                        current = ' ';
                    }
        
                    next = count;
        
                    return ok;
                }
            };

            // The loop stops at the first failed read. A sequence cut off at the end of input,
            // such as a lone E2 82, also fails, so index stays short of the end.
            for (index = 0;
                 !parser.atEnd(index) && parser.readChar(index);
                 index = parser.next) {
            }
            if (parser.atEnd(index)) {
                result = true;
            }
        }
    
        return result;
    }
    

    // skips white space and comments; stops in front of anything else
    private boolean skipWhiteSpace(int index)
    {
        boolean more = true;
        boolean result = true;
        int c;
        int count;
        int after;
        ByteCursor parser = cursor;
    
        // Everything at or below ' ' counts as white space, including control characters and the
        // space that a decoded zero turns into.
        count = index;
        while (!parser.atEnd(count) && more && result) {
            result = parser.readChar(count);
            if (!result) {
                break;
            }
        
            c = parser.current;
            after = parser.next;
            
            if (' ' >= c) {
                count = after;
                continue;
            }
            
            // Only the exact opener "<!--" starts a comment; any other '<' ends the skip with
            // count still on the '<'.
            if ('<' == c) {
                
                if (parser.readChar(after) &&
                    ((c = parser.current) != -1) &&
                    (0 < (after = parser.next)) &&
                    ('!' == c) &&
                    parser.readChar(after) &&
                    ((c = parser.current) != -1) &&
                    (0 < (after = parser.next)) &&
                    ('-' == c) &&
                    parser.readChar(after) &&
                    ((c = parser.current) != -1) &&
                    (0 < (after = parser.next)) &&
                    ('-' == c)) {
                
                    // skipComment leaves parser.next just past "-->", or where it failed, so count
                    // is taken from there.
                    result = skipComment(after);
                    count = parser.next;
                    continue;
                }
            }

            more = false;
        }
        
        // The stop offset is handed back through parser.next. The result is false only when a read
        // or a comment failed; reaching the end of input returns true.
        parser.next = count;
    
        return result;
    }

    /**
     * Reads the element name after '<', allowing white space before it, and emits TAG. position is
     * left on the character that ended the name, which parseTagEnd examines next.
     */
    private void parseStartTag() {
        ByteCursor parser;
        int count;
        boolean result;

        parser = cursor;

        result = skipWhiteSpace(position);
        
        count = parser.next;
        
        StringBuffer name = new StringBuffer();
        if (result) {
            result = readName(count, name);
        }
        
        count = parser.next;
        if (result) {
            setState(TAG);
            token = name.toString();
            openTagName = token;
        }

        if (result) {
            position = count;
        }
        else {
            setState(ERROR);
        }
    }
    
    /**
     * Parses name = quoted value inside a start tag and emits ATTR. White space is allowed around
     * '='. The value runs to the matching quote through readText, so entities are decoded,
     * comments are dropped, CDATA is unwrapped and the other kind of quote counts as plain text.
     * For a="x", token is "a", attrValue is "x" and position ends after the closing quote.
     */
    private void parseAttribute() {
        ByteCursor parser;
        int count;
        int c;
        boolean result;
        char quote;
    
        quote = ' ';
        parser = cursor;

        result = skipWhiteSpace(position);
        
        count = parser.next;
        
        StringBuffer name = new StringBuffer();
        if (result) {
            result = readName(count, name);
        }
        count = parser.next;
        // setState is called before attrValue is assigned, because setState clears attrValue.
        if (result) {
            setState(ATTR);
            token = name.toString();
        }
        
        if (result) {
            result = skipWhiteSpace(count);
        }
        
        count = parser.next;
        
        if (result) {

            result = parser.readChar(count) &&
                ((c = parser.current) != -1) &&
                (0 < (count = parser.next)) &&
                ('=' == c);
        }
        
        if (result) {
            result = skipWhiteSpace(count);
        }
        
        count = parser.next;
        
        if (result) {

            if (parser.readChar(count) &&
                ((c = parser.current) != -1) &&
                (0 < (count = parser.next)) &&
                (('\'' == c) || ('"' == c))) {
                quote = (char)c;
            }
            else {
                result = false;
            }
        }
        
        if (result) {
            StringBuffer value = new StringBuffer();
            // parser.next lands on the closing quote, which the check below has to match.
            result = readText(quote, count, parser.data.length, value);
            count = parser.next;
            if (result) {
                this.attrValue = value.toString();
            }
        }

        if (result) {
            // An unterminated value makes readText run to the end of input, so this read fails and
            // the parse ends in ERROR.
            result = parser.readChar(count) &&
                ((c = parser.current) != -1) &&
                (0 < (count = parser.next)) &&
                (quote == c);
        }

        if (result) {
            position = count;
        }
        else {
            setState(ERROR);
        }
        
    }

    /**
     * Parses the name after "</", then optional white space and '>', and emits END with that name.
     * The name is not compared with openTagName here, and parseDocument calls closeElement without
     * it.
     */
    private void parseEndTag() {
    
        boolean result;
        ByteCursor parser;
        int count;
        int c;
    
        parser = cursor;

        // Parse white space
        result = skipWhiteSpace(position);
        
        count = parser.next;

        StringBuffer buf = new StringBuffer();
        if (result) {
            result = readName(count, buf);
        }
        
        count = parser.next;
        if (result) {
            setState(END);
            token = buf.toString();
        }
        
        if (result) {
            result = skipWhiteSpace(count);
        }
        
        count = parser.next;
        
        if (result) {

            result = parser.readChar(count) &&
                ((c = parser.current) != -1) &&
                (0 < (count = parser.next)) &&
                ('>' == c);
        }
        
        if (result) {
            position = count;
        }
        else {
            setState(ERROR);
        }
    }
 
    /**
     * Reads "<?...?>": everything up to the first '?' becomes the text of a PI, and "?>" must
     * follow. A '?' inside the instruction that is not followed by '>' therefore ends the parse in
     * ERROR. Entities and comments inside are handled by readText as they are in text.
     */
    private void parseProcessingInstruction() {
    
        boolean result;
        ByteCursor parser;
        int count;
        int c;
    
        parser = cursor;
    
        StringBuffer name = new StringBuffer();
        result = readText('?', position, parser.data.length, name);
        
        count = parser.next;
        if (result) {
        
            result = parser.readChar(count) &&
                ((c = parser.current) != -1) &&
                (0 < (count = parser.next)) &&
                ('?' == c) &&
                parser.readChar(count) &&
                ((c = parser.current) != -1) &&
                (0 < (count = parser.next)) &&
                ('>' == c);
        }
        
        if (result) {
            this.setState(PI);
            text = name.toString();
        }
        
        if (result) {
            position = count;
        }
        else {
            setState(ERROR);
        }
    }
    
    /**
     * Reads a "<!...>" declaration, including an internal subset in brackets, and emits DECL with
     * the text between "<!" and the final '>'. For <!DOCTYPE r [<!ENTITY e "x">]>, close is the
     * first '>', inside the subset. The '[' lies before it, so the scan jumps to ']' and then to
     * the '>' after it.
     */
    private void parseDeclaration() {
    
        boolean result;
        ByteCursor parser;
        int close;
        int bracket;
        int end;
        int after;
        int c;
    
        parser = cursor;
        end = 0;
        after = 0;
        
        result = readText('>', position, parser.data.length, null);
        
        close = parser.next;
        if (result) {
            // The limit close keeps the '[' search inside the declaration; when no '[' is found,
            // parser.next stops at close.
            result = readText('[', position, close, null);
        }
        
        bracket = parser.next;
        if (result) {
        
            // an internal subset: skip to its ']' and then to the closing '>'
            if (bracket < close) {
                result = readText(']', bracket, parser.data.length, null);
                
                int count = parser.next;
                if (result) {
                
                    // count is still on the ']' where readText stopped; this read confirms that
                    // character, and the '>' search below starts again from it.
                    result = parser.readChar(count) &&
                        ((c = parser.current) != -1) &&
                        (']' == c);
                }
                
                if (result) {
                    result = readText('>', count, parser.data.length, null);
                }
                if (result) {
                    end = parser.next;
                }
            }
            else {
                end = close;
            }
        }

        if (result) {
            result = parser.readChar(end) &&
                ((c = parser.current) != -1) &&
                (0 < (after = parser.next)) &&
                ('>' == c);
        }
        
        StringBuffer name = new StringBuffer();
        if (result) {
            // Delimiter -1 never matches, so the copy runs to end and stops before the final '>'.
            result = readText(-1, position, end, name);
        }
        if (result) {
            this.setState(DECL);
            text = name.toString();
        }
        
        if (result) {
            position = after;
        }
        else {
            setState(ERROR);
        }
    }
    
    /**
     * Scans from index, just after "<!--", for "-->" and leaves parser.next after it. A single
     * '-', or a "--" not followed by '>', is skipped as content. If the input ends first, the read
     * at the end fails and false is returned.
     */
    private boolean skipComment(int index)
    {
        boolean more;
        boolean result;
        int count;
        int after;
        int c;
        ByteCursor parser;
    
        parser = cursor;
        result = true;
        more = true;
        count = index;
        while (more && result) {
        
            if (result = parser.readChar(count)) {

                c = parser.current;
                count = parser.next;
            
                if ('-' == c) {
                    if (parser.readChar(count) &&
                        ((c = parser.current) != -1) &&
                        (0 < (after = parser.next)) &&
                        ('-' == c) &&
                        parser.readChar(after) &&
                        ((c = parser.current) != -1) &&
                        (0 < (after = parser.next)) &&
                        ('>' == c)) {
                        count = after;
                        more = false;
                    }
                }
            }
        }
        
        parser.next = count;
        
        return result;
    }

    /**
     * Copies characters from start into buf, when buf is not null, until delimiter, limit or the
     * end of input. Along the way it turns line ends into '\n', decodes entities, drops comments
     * and unwraps CDATA sections. It returns false when a read fails or when a comment or CDATA
     * section has no end.
     */
    private boolean readText(int delimiter, int start, int limit, StringBuffer buf) {

        boolean result;
        boolean more;
        boolean handled;
        int index;
        int c;
        int ch;
        int next;
        int after;
        int value;
        ByteCursor parser;
    
        parser = cursor;
        result = true;
        more = true;
        index = start;
        while (more && result && (index < limit)) {
    
            result = parser.readChar(index);
            c = parser.current;
            next = parser.next;
            
            if (result) {
                handled = false;

                // CR and CRLF become a single LF
                if (13 == c) {
                    index = next;
                    // For "a\r\nb", the CR and the LF give a single '\n'; a lone CR also gives
                    // '\n'.
                    if (parser.readChar(next) && (10 == parser.current)) {
                        index = parser.next;
                    }
                    handled = true;
                    if (null != buf) {
                        buf.append('\n');
                    }
                }
        
                if (!handled) {
                    // readEntity inspects parser.current, which must still hold c, so it is called
                    // before any other lookahead read; next is the offset after c.
                    value = readEntity(next);
                    if (-1 != value) {
                        if (null != buf) {
                            // Values above 0xFFFF are written as a surrogate pair.
                            if (0 == (value & 0xFFFF0000)) {
                                buf.append((char)value);
                            }
                            else {
                                appendCodePoint(value, buf);
                            }
                        }
                        index = parser.next;
                        handled = true;
                    }
                }

                // Skip comments
                if (result && !handled &&
                    ('<' == c) &&
                    parser.readChar(next) &&
                    ((ch = parser.current) != -1) &&
                    (0 < (after = parser.next)) &&
                    ('!' == ch) &&
                    parser.readChar(after) &&
                    ((ch = parser.current) != -1) &&
                    (0 < (after = parser.next)) &&
                    ('-' == ch) &&
                    parser.readChar(after) &&
                    ((ch = parser.current) != -1) &&
                    (0 < (after = parser.next)) &&
                    ('-' == ch)) {

                    index = after;
                    // An unterminated comment sets result to false and ends the scan.
                    if (result = skipComment(index)) {
                        index = parser.next;
                        handled = true;
                    }
                }

                // Parse CDATA section
                if (result && !handled &&
                    ('<' == c) &&
                    parser.readChar(next) &&
                    ((ch = parser.current) != -1) &&
                    (0 < (after = parser.next)) &&
                    ('!' == ch) &&
                    parser.readChar(after) &&
                    ((ch = parser.current) != -1) &&
                    (0 < (after = parser.next)) &&
                    ('[' == ch) &&
                    parser.readChar(after) &&
                    ((ch = parser.current) != -1) &&
                    (0 < (after = parser.next)) &&
                    ('C' == ch) &&
                    parser.readChar(after) &&
                    ((ch = parser.current) != -1) &&
                    (0 < (after = parser.next)) &&
                    ('D' == ch) &&
                    parser.readChar(after) &&
                    ((ch = parser.current) != -1) &&
                    (0 < (after = parser.next)) &&
                    ('A' == ch) &&
                    parser.readChar(after) &&
                    ((ch = parser.current) != -1) &&
                    (0 < (after = parser.next)) &&
                    ('T' == ch) &&
                    parser.readChar(after) &&
                    ((ch = parser.current) != -1) &&
                    (0 < (after = parser.next)) &&
                    ('A' == ch) &&
                    parser.readChar(after) &&
                    ((ch = parser.current) != -1) &&
                    (0 < (after = parser.next)) &&
                    ('[' == ch)) {

                    index = after;
                    if (result = readCdata(index, buf)) {
                        index = parser.next;
                        handled = true;
                    }
                }

                // Return at the end of a text scan
                if (result && !handled && (delimiter == c)) {
                    // Reached only when c was not an entity, comment or CDATA section, so an
                    // encoded delimiter such as "&lt;" for '<' does not end the scan. index stays
                    // on the delimiter.
                    more = false;
                    handled = true;
                }

                // An ordinary character is copied as one char if it fits in 16 bits, and as a
                // surrogate pair otherwise.
                if (result && !handled) {
                    index = next;

                    if(0 == (c & 0xFFFF0000))
                    {
                        if(null != buf)
                        {
                            buf.append((char)(0xFFFF & c));
                        }
                    }
                    else
                    {
                        if(null != buf)
                        {
                            appendCodePoint(c, buf);
                        }
                    }
                }
            }

            // The end of input also stops the scan, and the result stays true, so text may run to
            // the end of the document.
            if(parser.atEnd(index))
            {
                more = false;
            }
        }
        
        // Callers read the stop offset from here; when the delimiter was found, it is the
        // delimiter's own offset.
        parser.next = index;
        
        return result;
    }
    

    /**
     * Collects name characters from index up to white space, '=', '>' or '/', leaving parser.next
     * on the stopping character without consuming it. The end of input also ends the name with
     * true; only a failed read returns false. For "id=", name becomes "id" and parser.next is on
     * '='.
     */
    private boolean readName(int index, StringBuffer name)
    {
        boolean more;
        boolean result;
        int count;
        int c;
        ByteCursor parser;
    
        more = true;
        result = true;
        parser = cursor;
        count = index;
        while (more && result)
        {
            result = parser.readChar(count);
            c = parser.current;
            count = parser.next;
            if (result) {
                if((' ' >= c) ||
                   ('=' == c) ||
                   ('>' == c) ||
                   ('/' == c)) {
                    more = false;
                }
                else {
                    if(0 == (c & 0xFFFF0000)) {
                        if(null != name) {
                            name.append((char)(0xFFFF & c));
                        }
                    }
                    else {
                        if(null != name) {
                            appendCodePoint(c, name);
                        }
                    }
        
                    if(result) {
                        index = count;
                    }
                }
            }
        
            if(parser.atEnd(index)) {
                more = false;
            }
        }
          
        parser.next = index;
    
        return result;
    }
    
    /**
     * Copies the body of a CDATA section verbatim, with no entity or line-end processing, until
     * "]]>", and leaves parser.next after it. A ']' that is not followed by "]>" is copied.
     * Running out of input makes the read fail and returns false.
     */
    private boolean readCdata(int index, StringBuffer buf)
    {
        boolean more;
        boolean result;
        int count;
        int c;
        int ch;
        int after;
        ByteCursor parser;
    
        more = true;
        result = true;
        parser = cursor;
        while (more && result) {
            result = parser.readChar(index);
            c = parser.current;
            count = parser.next;
            
            if (result) {
                if ((']' == c) &&
                    parser.readChar(count) &&
                    ((ch = parser.current) != -1) &&
                    (0 < (after = parser.next)) &&
                    (']' == ch) &&
                    parser.readChar(after) &&
                    ((ch = parser.current) != -1) &&
                    (0 < (after = parser.next)) &&
                    ('>' == ch)) {
                    more = false;
                    index = after;
                    continue;
                }
                else if(0 == (c & 0xFFFF0000))
                {
                    if(null != buf)
                    {
                        buf.append((char)(0xFFFF & c));
                    }
                }
                else
                {
                    if(null != buf)
                    {
                        appendCodePoint(c, buf);
                    }
                }
    
                if(result)
                {
                    index = count;
                }
            }
        }
          
        parser.next = index;
    
        return result;
    }

    // Set state machine state
    private void setState(int state)
    {
        this.token = null;
        this.attrValue = null;
        this.text = null;
        this.state = state;
        if(END == state)
        {
            openTagName = null;
        }
    }

    // Decodes an entity reference starting at the cursor's current '&';
    // returns -1 when the current character is not an '&'
    private int readEntity(int index)
    {
        boolean result;
        int ch1;
        int ch2;
        int count;
        int c;
        int value;
        ByteCursor parser;
    
        value = -1;
        parser = cursor;
            
        // index is the offset right after the '&', and parser.current must still hold the
        // character before it. Up to three characters are read ahead into c, ch1 and ch2. On
        // success parser.next is just past the ';'. For "&lt;", c is 'l', ch1 is 't' and ch2 is
        // ';', which gives '<'.
        c = parser.current;
        count = parser.next;

        if('&' == c)
        {
            ch1 = 0;
            ch2 = 0;

            if(result = parser.readChar(count))
            {
                c = parser.current;
                count = parser.next;
                result = parser.readChar(count);
            }

            if(result)
            {
                ch1 = parser.current;
                count = parser.next;
                result = parser.readChar(count);
            }

            if(result)
            {
                ch2 = parser.current;
                count = parser.next;
            }

            if(result)
            {
                int radix = 10;

                // Each case needs an exact spelling: "amp;", "apos;", "gt;", "lt;" or "quot;";
                // after "&#", decimal digits are read, or hex digits after "&#x".
                switch(c)
                {
                    case '#':
                    {
                        // An 'x' after '#' switches to hex and shifts the lookahead by one, so the
                        // first digit moves into ch1. For "&#x41;", ch1 becomes '4' and ch2 '1',
                        // then ';' gives 0x41 = 65.
                        if('x' == ch1)
                        {
                            radix = 16;
                            ch1 = ch2;
                            // One more read refills ch2 after the 'x'; if that read fails, result
                            // becomes false and the number is not used.
                            result = parser.readChar(count);
                            ch2 = parser.current;
                            count = parser.next;
                        }

                        // Decimal example "&#65;": number starts at 6, '5' makes it 65, and ';'
                        // ends the scan with value 65. A non-digit before the ';', as in "&#6a;",
                        // leaves value at -1.
                        int number = digitValue((char)ch1, radix);
                        if(result && (-1 != number))
                        {
                            boolean done = false;

                            while(!done)
                            {
                                if(';' == ch2)
                                {
                                    value = number;
                                    done = true;
                                    continue;
                                }

                                if(-1 == digitValue(ch2, radix))
                                {
                                    done = true;
                                    continue;
                                }

                                int sum;
                                // stop on overflow
                                if((sum = number * radix + digitValue(ch2, radix)) < number)
                                {
                                    done = true;
                                    continue;
                                }

                                number = sum;
                                // Reads the next digit or the ';'; a failed read ends the loop
                                // with value still -1.
                                done = !parser.readChar(count);
                                ch2 = parser.current;
                                count = parser.next;
                            }
                        }

                        break;
                    }

                    case 'a':
                    {
                        // For "&amp;", c is 'a', ch1 is 'm' and ch2 is 'p', and one more read must
                        // give ';'.
                        if(('m' == ch1) && ('p' == ch2))
                        {
                            if(parser.readChar(count) &&
                               (';' == parser.current))
                            {
                                value = '&';
                            }
                            break;
                        }

                        // "apos" needs two more reads, 's' and then ';'; c is reused to hold the
                        // 's'.
                        if(('p' == ch1) && ('o' == ch2))
                        {
                            boolean more;

                            if(more = parser.readChar(count))
                            {
                                c = parser.current;
                                more = parser.readChar(parser.next);
                            }

                            if(more && ('s' == c) && (';' == parser.current))
                            {
                                value = '\'';
                            }
                        }

                        break;
                    }

                    case 'g':
                    case 'l':
                    {
                        if(('t' == ch1) && (';' == ch2))
                        {
                            value = ('g' == c) ? '>' : '<';
                        }

                        break;
                    }

                    case 'q':
                    {
                        // The same two-read pattern as "apos", here 't' and then ';'.
                        if(('u' == ch1) && ('o' == ch2))
                        {
                            boolean more;

                            if(more = parser.readChar(count))
                            {
                                c = parser.current;
                                more = parser.readChar(parser.next);
                            }

                            if(more && ('t' == c) && (';' == parser.current))
                            {
                                value = '\"';
                            }
                        }

                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // unknown entity: keep the '&' as a plain character
                if(-1 == value)
                {
                    // parser.next goes back to index, the offset right after the '&', so the
                    // characters that followed are read again as ordinary text. "&lt" without a
                    // ';' stays "&lt".
                    value = '&';
                    parser.next = index;
                }
            }
        }

        // Reached for a character other than '&', and for an '&' followed by fewer than three
        // characters. The re-read puts current and next on the character at index, and readText
        // then copies its own saved c as an ordinary character.
        if(-1 == value)
        {
            parser.readChar(index);
        }

        return value;
    }

    /**
     * Returns the digit's value in base 10 or base 16, or -1; the letters A-F and a-f count only
     * in base 16. For 'b' in base 16, the character is not in "0123456789" or "ABCDEF" but is in
     * "abcdef", which gives 10 + 1 = 11.
     */
    private static int digitValue(int c, int base)
    {
        int result = -1;

        if((base >= 10) && (-1 != "0123456789".indexOf(c)))
        {
            result = (c - '0');
        }

        if((-1 == result) &&
           (16 == base) &&
           (-1 != "ABCDEF".indexOf(c)))
        {
            result = 10 + (c - 'A');
        }

        if((-1 == result) &&
           (16 == base) &&
           (-1 != "abcdef".indexOf(c)))
        {
            result = 10 + (c - 'a');
        }

        return result;
    }
}
