/*
 * Static helpers shared across the game: screen size and orientation that the canvas updates each
 * frame, a paged text layout, a seeded pseudo-random generator, record-store persistence and
 * loaders for binary resource files. layoutText lays text out once into lines and page start
 * indices kept in static fields, and drawPage draws them page by page. reset must clear them
 * before different text can be laid out. init seeds the generator with a fixed value, so the
 * random sequence repeats each launch unless seedRandom is called again. Settings live in one
 * record of the "config" store, and logDebug keeps one growing record in "debug".
 */
package common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameUtil {

    /**
     * Persisted by saveSettings and restored by loadSettings.
     */
    public static int language;

    /**
     * Laid-out lines in order; null means nothing is laid out yet, and only then does layoutText
     * do any work.
     */
    private static Vector textLines;
    private static int lineSpacing;
    private static int boxHeight;
    private static int boxWidth;
    private static javax.microedition.lcdui.Font font;
    private static int linesPerPage;
    private static int pageCount;
    /**
     * Index of each page's first line; entry 0 stays 0, and entry pageCount starts the last page.
     * The array has 40 entries.
     */
    private static int[] pageStarts;
    private static boolean laidOut;

    /**
     * Generator constants: masks that join the top bit of one state word with the lower 31 bits of
     * the next, the constant xored in when the joined word is odd, the 624-word state size, the
     * fallback seed and the two tempering masks.
     */
    private static final int MT_UPPER_MASK = -2147483648;
    private static final int MT_LOWER_MASK = 2147483647;
    private static final int MT_MATRIX_A = -1727483681;
    private static final int MT_DEGREE = 624;
    private static final int MT_DEFAULT_SEED = 4357;
    private static final int MT_TEMPERING_MASK_A = -1658038656;
    private static final int MT_TEMPERING_MASK_B = -272236544;

    private static int[] mtState = new int[MT_DEGREE];
    /**
     * MT_DEGREE + 1 means never seeded, and nextRandom then seeds with MT_DEFAULT_SEED; MT_DEGREE
     * means the state must be regenerated before the next draw.
     */
    private static int mtIndex = MT_DEGREE + 1;
    /**
     * Indexed by the low bit of the joined word, so MT_MATRIX_A is xored in only for odd values.
     */
    private static int[] mtMatrix = {0x0, MT_MATRIX_A};

    public static boolean soundEnabled = true;

    public static int screenWidth;

    /**
     * Height of the screen.
     */
    public static int screenHeight;

    /**
     * Both are -1 until loadSettings reads a stored record, which then sets them to the same
     * value.
     */
    public static int savedSlot = -1;
    public static int lastSavedSlot = -1;

    /**
     * 0 is the unrotated layout; GameCanvas rotates its output 90 degrees for 2 and 270 degrees
     * for any other nonzero value.
     */
    public static int orientation = 0;


    /**
     * Takes the canvas size and seeds with a fixed value, so every run draws the same random
     * sequence.
     */
    public static final void init(Canvas canvas) {
        screenHeight = canvas.getHeight();
        screenWidth = canvas.getWidth();
        seedRandom(418);
    }

    /**
     * Counts the whole lines that fit in the box: height 100 with a 12 px font and 4 px spacing
     * gives 100 / 16 = 6.
     */
    private static final int computeLinesPerPage() {
        return boxHeight / (font.getHeight() + lineSpacing);
    }

    /**
     * Works only when nothing is laid out yet. Otherwise it keeps the earlier lines and returns
     * the old page count, though box size, font and spacing are still overwritten. The result is
     * the index of the last page, so pages run from 0 to the result.
     */
    public static final int layoutText(String text, int width, int height, javax.microedition.lcdui.Font font, int lineSpacing) {
        StringBuffer lineBuilder = new StringBuffer();
        boxWidth = width;
        boxHeight = height;
        GameUtil.font = font;
        GameUtil.lineSpacing = lineSpacing;
        if (GameUtil.textLines == null) {
            GameUtil.pageStarts = new int[40];
            GameUtil.textLines = new Vector();
            pageCount = 0;
            linesPerPage = computeLinesPerPage();
            for (int i = 0; i < text.length(); ++i) {
                char ch = text.charAt(i);
                switch (ch) {
                    // A tab ends the current line and pushes the next line onto a new page; the
                    // new page start is size + 1 because the flushed line is added right after.
                    case '\t': // '\t'
                        GameUtil.pageStarts[++pageCount] = GameUtil.textLines.size() + 1;
                        GameUtil.textLines.addElement(lineBuilder.toString());
                        lineBuilder.delete(0, lineBuilder.length());
                        break;
                    case '|': // quebra de linha
                        GameUtil.textLines.addElement(lineBuilder.toString());
                        lineBuilder.delete(0, lineBuilder.length());
                        break;
                    default:
                        int lineWidth = GameUtil.font.stringWidth(lineBuilder.toString() + ch);
                        // On overflow it scans back from the end for a space, newline, period,
                        // tab, comma or colon, going as far as the first character.
                        if (lineWidth > boxWidth) {
                            int n = 0;
                            StringBuffer tempLineBuilder = new StringBuffer();
                            char tempCh;
                            do {
                                ++n;
                                tempCh = lineBuilder.charAt(lineBuilder.length() - n);
                            } while ((tempCh != ' ') && (tempCh != '\n') && (tempCh != '.') && (tempCh != '\t') && (tempCh !=  ',') && (tempCh != ':') && (lineBuilder.length() - n > 0));
                            // A break found in the first two characters is ignored and the line is
                            // cut hard: "ab.cdef" is emitted whole and the new character starts a
                            // fresh line.
                            if (lineBuilder.length() - n < 3) {
                                n = 1;
                                tempCh = lineBuilder.charAt(lineBuilder.length() - 1);
                            }
                            // Punctuation stays on the emitted line and a breaking space is
                            // dropped: "hello wor" plus 'l' emits "hello" and keeps "wor", and
                            // "abcd.efg" emits "abcd." and keeps "efg".
                            if (tempCh != ' ') n--;
                            char[] chars = new char[lineBuilder.length() - n];
                            lineBuilder.getChars(0, lineBuilder.length() - n, chars, 0);
                            tempLineBuilder.append(chars);
                            GameUtil.textLines.addElement(tempLineBuilder.toString());
                            if (tempCh == ' ') n--;
                            lineBuilder.delete(0, lineBuilder.length() - n);
                        }
                        lineBuilder.append(ch);
                        break;
                }
                // After each character, a page that already holds linesPerPage lines since its
                // start opens the next page at the current line count.
                if (GameUtil.textLines.size() - GameUtil.pageStarts[pageCount] >= linesPerPage) {
                    GameUtil.pageStarts[++pageCount] = GameUtil.textLines.size();
                }
            }
            // Flushes the unfinished last line.
            if (lineBuilder.length() > 0) {
                GameUtil.textLines.addElement(lineBuilder.toString());
                lineBuilder.delete(0, lineBuilder.length());
            }
        }
        laidOut = true;
        return pageCount;
    }

    /**
     * Draws one zero-based page downward from y, each line a font height plus spacing below the
     * one before. It does nothing before layoutText and throws for a page past the last. The last
     * page ends after linesPerPage lines or at the end of the text, whichever comes first.
     */
    public static final void drawPage(Graphics g, int page, int x, int y, int color, int anchor, boolean useShadow){
        if (!laidOut) {
            return;
        }
        if (page > pageCount) {
            throw new IllegalArgumentException("Page requested exceeds number of pages loaded.");
        }
        int i = pageStarts[page];
        int pageEnd = i + linesPerPage;
        int lineOffset = 0;
        if (page < pageCount) {
            pageEnd = pageStarts[(page + 1)];
        } else if (pageEnd > textLines.size()) {
            pageEnd = textLines.size();
        }
        g.setColor(color);
        while (i < pageEnd){
            int pos = y + lineOffset * (font.getHeight() + lineSpacing);
            String line = (String)textLines.elementAt(i);
            if ( useShadow ){
                // The shadow is drawn in color 0, black, one pixel down and right.
                drawShadowedString(g, line, x, pos, color, 0, anchor);
            } else {
                g.drawString(line, x, pos, anchor);
            }
            lineOffset++;
            i++;
        }
    }

    /**
     * Must be called before different text is laid out, since layoutText skips layout while
     * textLines is non-null.
     */
    public static final void reset() {
        laidOut = false;
        textLines = null;
        font = null;
        pageStarts = null;
    }


    /**
     * Fills all 624 words from a 69069 linear congruential sequence, two steps per word. The first
     * step's high 16 bits are kept, and the second step's high bits, shifted right by 16, are ORed
     * in. Setting mtIndex to MT_DEGREE forces a full regeneration on the next draw.
     */
    public static final void seedRandom(int seed) {
        for (int i = 0; i < MT_DEGREE; ++i) {
            mtState[i] = seed & 0xFFFF0000;
            seed = 69069 * seed + 1;
            mtState[i] |= (seed & 0xFFFF0000) >> 16;
            seed = 69069 * seed + 1;
        }
        mtIndex = MT_DEGREE;
    }

    private static final int nextRandom() {
        int shiftA = 11;
        int shiftB = 7;
        int shiftC = 15;
        int shiftD = 18;

        // Regenerates the whole state once every 624 draws.
        if ( mtIndex >= MT_DEGREE ){
            int idx = 0;
            if ( mtIndex == MT_DEGREE + 1 ){
                seedRandom( MT_DEFAULT_SEED );
            }
            int temp;

            // Each word joins its own top bit with the next word's lower 31 bits, shifts right by
            // one and xors in MT_MATRIX_A when the joined value is odd. It then xors with a
            // partner word 327 places ahead, or 297 places behind from index 297 on. The last word
            // wraps to word 0 as its neighbour and word 326 as its partner.
            for ( idx = 0; idx < 297; idx++ ){
                temp = (mtState[idx] & MT_UPPER_MASK) | (mtState[idx + 1] & MT_LOWER_MASK);
                mtState[idx] = (mtState[(idx + 327)] ^ (temp >> 1 ^ mtMatrix[(temp & 0x1)]));
            }

            while ( idx < MT_DEGREE - 1 ){
                temp = (mtState[idx] & MT_UPPER_MASK) | (mtState[idx + 1] & MT_LOWER_MASK);
                mtState[idx] = (mtState[(idx - 297)] ^ (temp >> 1 ^ mtMatrix[(temp & 0x1)]));
                idx++;
            }

            temp = (mtState[(MT_DEGREE - 1)] & MT_UPPER_MASK) | (mtState[0] & MT_LOWER_MASK);
            mtState[(MT_DEGREE - 1)] = (mtState[326] ^ (temp >> 1 ^ mtMatrix[(temp & 0x1)]));
            mtIndex = 0;
        }

        // Tempering with shifts 11, 7, 15 and 18 and the two masks mixes the word before it is
        // returned; the result may be negative.
        int yx = mtState[(mtIndex++)];
        yx ^= yx >> shiftA;
        yx ^= yx << shiftB & MT_TEMPERING_MASK_A;
        yx ^= yx << shiftC & MT_TEMPERING_MASK_B;
        yx ^= yx >> shiftD;
        return yx;
    }

    /**
     * n must be nonzero; for positive n the result lies in 0..n-1 even though nextRandom can
     * return negative values.
     */
    public static final int randomBelow(int n){
        return positiveMod(nextRandom(), n);
    }

    /**
     * Adds mod after the remainder so negatives land in range: for a = -7 and mod = 3, -7 % 3 =
     * -1, and (-1 + 3) % 3 = 2.
     */
    public static final int positiveMod(int a, int mod){
        return ((a % mod) + mod) % mod;
    }

    /**
     * Deletes the whole store first so the settings end up as its only record. A missing store is
     * expected; any other delete failure abandons the save. Write errors are swallowed, and the
     * store is closed if it opened.
     */
    public static final void saveSettings(){

        /* =================================================
         *    MEMÓRIA
         * =================================================*/
         try {
          RecordStore.deleteRecordStore("config");
        } catch(RecordStoreNotFoundException e){
           //ignored
        } catch(RecordStoreException e){
           return;
        }

        RecordStore configStore = null;

        try {

            configStore = RecordStore.openRecordStore("config", true);

            //Data settings
            ByteArrayOutputStream bStream = new ByteArrayOutputStream();
            DataOutputStream dStream = new DataOutputStream(bStream);

            // Record layout: sound flag int, language int, savedSlot int, orientation byte;
            // loadSettings reads it in the same order.
            dStream.writeInt(soundEnabled ? 1 : 0);
            dStream.writeInt(GameUtil.language);

            dStream.writeInt(GameUtil.savedSlot);
            dStream.writeByte(GameUtil.orientation);

            //Escreve dados de configuração
            byte[] config_buffer = bStream.toByteArray();
            configStore.addRecord(config_buffer, 0, config_buffer.length);



        } catch (Exception e) {}

        try {
            if (configStore != null)
                configStore.closeRecordStore();
        } catch (Exception e) {}

    }

    /**
     * Opening with create set means a first run gets an empty store and the defaults stay.
     * Otherwise the first enumerated record is read in saveSettings' layout, and a read error
     * keeps the fields assigned before it.
     */
    public static final void loadSettings(){
        /* =================================================
         * MEMÓRIA
         * =================================================*/
        RecordStore configStore = null;
        RecordEnumeration rEnum = null;
        try {

            configStore = RecordStore.openRecordStore("config", true);

            if ( configStore.getNumRecords() > 0 ){

                    //Lê os dados
                rEnum = configStore.enumerateRecords(null, null, false);
                ByteArrayInputStream bStream = new ByteArrayInputStream(rEnum.nextRecord());
                DataInputStream dStream = new DataInputStream(bStream);

                int soundFlag = dStream.readInt();
                GameUtil.language = dStream.readInt();
                GameUtil.savedSlot = dStream.readInt();
                GameUtil.lastSavedSlot = GameUtil.savedSlot;
                GameUtil.orientation = dStream.readByte();

                if(soundFlag == 0){
                    soundEnabled = false;
                }else{
                    soundEnabled = true;
                }

            }

        } catch (Exception e) {
        }

        try {
            if (rEnum != null)
                rEnum.destroy();
            if (configStore != null)
                configStore.closeRecordStore();
        } catch (Exception e) {}
    }


    /**
     * Prepends s and a '|' separator to the text already in the "debug" store, so the newest
     * message comes first. Characters are narrowed to single bytes on write and read back one byte
     * per char, so only the low 8 bits of each character survive.
     */
    public static final void logDebug(String s){
        RecordStore r = null;
        RecordEnumeration debugEnum = null;
        boolean createNew = false;
        String data = "";

        try {
            // Opened without create so a missing store can be detected; the catch then creates it,
            // and the write below adds a first record instead of overwriting record 1.
            r = RecordStore.openRecordStore("debug", false);
            debugEnum = r.enumerateRecords(null, null, false);
            ByteArrayInputStream bStream = new ByteArrayInputStream(debugEnum.nextRecord());
            DataInputStream dStream = new DataInputStream(bStream);


            try {

                int totalSize = dStream.readInt();
                StringBuffer sb = new StringBuffer(totalSize);

                for ( int i=0; i<totalSize; i++ ){
                    sb.append(  (char) dStream.readByte() );
                }

                data = sb.toString();

            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (RecordStoreNotFoundException e) {
            try {
                r = RecordStore.openRecordStore("debug", true);
                createNew = true;
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        } catch (Exception e2){
            e2.printStackTrace();
        }

        try {

            //Data settings
            ByteArrayOutputStream bStream = new ByteArrayOutputStream();
            DataOutputStream dStream = new DataOutputStream(bStream);

            String d = s+"|"+data;

            byte[] buffer = new byte[d.length()];
            for(int i=0; i<d.length(); i++){
                buffer[i] = (byte) d.charAt(i);
            }

            dStream.writeInt(buffer.length);
            dStream.write(buffer);

            //Escreve
            byte[] data_buffer = bStream.toByteArray();
            if(createNew){
                r.addRecord(data_buffer, 0, data_buffer.length);
            }else{
                r.setRecord(1, data_buffer, 0, data_buffer.length);
            }

        } catch (RecordStoreException e3) {
                System.out.println("err3 "+ e3);
        } catch (Exception e) {
            System.out.println("err1 "+ e);
        }

        try {
            if (debugEnum != null)
                debugEnum.destroy();
            if (r != null)
                r.closeRecordStore();
        } catch (Exception e) {}

    }


    public static final int abs( int a ){
        return a > 0 ? a : -a;
    }

    /**
     * Draws text in color2 one pixel right and down, then in color1 on top, leaving color1 as the
     * current color.
     */
    public static final void drawShadowedString( Graphics g, String text, int x, int y, int color1, int color2, int anchor ){
        g.setColor( color2 );
        g.drawString( text, x + 1, y + 1, anchor );
        g.setColor( color1 );
        g.drawString( text, x, y, anchor );
    }

    /**
     * The .dat layout is a short name length, that many 2-byte chars, a short frame count, then
     * six shorts per frame (dx, dy, sx, sy, sw, sh). ct numbers the frames from 0 in file order,
     * while the loop variable only counts. On failure the error is logged and the result is null
     * or a partly filled set.
     */
    public static final FrameSet loadFrameSet( String imageName ) {
        FrameSet fs=null;
        try {
            DataInputStream dis;
            StringBuffer sb = new StringBuffer();
            dis=new DataInputStream( GameUtil.class.getResourceAsStream("/"+imageName+".dat") );

			short nomeLength = dis.readShort();
            for ( int i=0; i<nomeLength; i++){
                sb.append(dis.readChar());
            }
            short numero = dis.readShort();
            System.gc();

            fs = new FrameSet( sb.toString(), numero );
            int ct = 0;
            for(int i=numero-1;i>=0; i--){

                short dx = dis.readShort();
                short dy = dis.readShort();
                short sx = dis.readShort();
                short sy = dis.readShort();
                short sw = dis.readShort();
                short sh = dis.readShort();

                fs.sheet.addFrame( dx, dy, sx, sy, sw, sh, ct++ );
            }
            dis.close();
        } catch (Throwable ex) {
			GameUtil.logDebug("excp load image file");
        }

        return fs;
    }


    /**
     * The .anm layout is a short animation count, then per animation a frame count, a loop flag
     * (nonzero means looping), a speed and that many frame indices. Errors are swallowed, leaving
     * null or an array whose later entries are null.
     */
    public static final Animation[] loadAnimations( String imageName ) {

        Animation[] anim = null;
        Animation a = null;
        DataInputStream dis = null;


        dis=new DataInputStream( GameUtil.class.getResourceAsStream("/"+imageName+".anm") );

        try{
            short animations = dis.readShort();
            anim = new Animation[animations];

            for(int i=0; i<animations; i++){
                short frames = dis.readShort();
                short flag = dis.readShort();
                short speed = dis.readShort();
                int[] frs = new int[frames];
                for(int j=0; j<frames; j++){
                    frs[j] = dis.readShort();
                }
                a = new Animation( frs, speed );
                anim[i] = a;
                if( flag != 0){
                    a.setLooping(true);
                }
            }
            dis.close();
        } catch (Throwable ex) {}
        return anim;

    }


    /**
     * Reads a jagged table: a short row count, then per row a short length and that many shorts.
     * Returns null if the first read fails; otherwise rows not reached stay null.
     */
    public static final short[][] loadShortTable(String filename){
		short[][] table = null;
        DataInputStream dis = null;
        try {
            dis = new DataInputStream( GameUtil.class.getResourceAsStream("/"+filename) );

            table = new short[dis.readShort()][];
            for(int i=0; i <table.length; i++){
                short[] t = new short[dis.readShort()];
                for(int j=0; j<t.length; j++){
                    t[j] = dis.readShort();
                }
                table[i] = t;
            }
            dis.close();
        }catch(Exception e){
        }
        return table;
    }


}
