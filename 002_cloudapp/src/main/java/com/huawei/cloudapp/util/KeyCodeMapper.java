/*
 * Translates Android key codes into a second code set, keeping the pairs in one table keyed by
 * Android code. The constructor fills the table from built-in pairs first and then from two asset
 * files, so pairs from the files replace built-in ones with the same Android code. Each asset line
 * has the form "name-number", and a name found in both files becomes one table pair. mapKeyCode
 * and hasKeyMapping only read the table. getInstance shares one lazily built object, but the
 * public constructor can still make others.
 */
package com.huawei.cloudapp.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.KeyEvent;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.HashMap;
import java.util.Iterator;

public class KeyCodeMapper {

    /**
     * Shared object made by the first getInstance call, which also holds the Context passed to
     * that first call.
     */
    private static KeyCodeMapper instance;

    /**
     * The class lock keeps two early callers from each building an object, and any Context passed
     * after the first call is ignored.
     */
    public synchronized static KeyCodeMapper getInstance(Context context) {
        if(instance == null) {
            instance = new KeyCodeMapper(context);
        }
        return instance;
    }

    /**
     * initKeyCodeTable must run before loadKeyMaps, or the built-in pairs would overwrite the
     * pairs read from the files.
     */
    public KeyCodeMapper(Context context){
        this.context = context;
        initKeyCodeTable();
        loadKeyMaps();
    }

    private Context context;


    /**
     * Name-to-number pairs from keymap_android.txt, used only to join with winKeyMap while
     * loading.
     */
    private HashMap<String,Integer> androidKeyMap = new HashMap<String, Integer>();
    private HashMap<String,Integer> winKeyMap = new HashMap<String, Integer>();
    /**
     * Keyed by Android key code, and each value is the code that mapKeyCode returns.
     */
    private SparseArray<Integer> keyCodeTable = new SparseArray<Integer>();

    /**
     * Several keys share one result: both Shift keys give 0x10, and ENTER, DPAD_CENTER and
     * NUMPAD_ENTER all give 0x0D.
     */
    private void initKeyCodeTable() {

        keyCodeTable.put(KeyEvent.KEYCODE_ESCAPE,0x1B);//退出

        keyCodeTable.put(KeyEvent.KEYCODE_TAB,0x09);//Tab控制键


        keyCodeTable.put(KeyEvent.KEYCODE_CAPS_LOCK,0x14);//大小写转换

        //Shift键位
        keyCodeTable.put(KeyEvent.KEYCODE_SHIFT_LEFT,0x10);
        keyCodeTable.put(KeyEvent.KEYCODE_SHIFT_RIGHT,0x10);

        keyCodeTable.put(KeyEvent.KEYCODE_CTRL_LEFT,0x11);

        keyCodeTable.put(KeyEvent.KEYCODE_CTRL_RIGHT,0x11);

        keyCodeTable.put(KeyEvent.KEYCODE_DPAD_UP,0x26);//上LEADING UP
        keyCodeTable.put(KeyEvent.KEYCODE_DPAD_DOWN,0x28);//下LEADING DOWN
        keyCodeTable.put(KeyEvent.KEYCODE_DPAD_LEFT,0x25);//左LEADING LEFT
        keyCodeTable.put(KeyEvent.KEYCODE_DPAD_RIGHT,0x27);//右LEADING RIGHT

        keyCodeTable.put(KeyEvent.KEYCODE_FORWARD_DEL,0x2E);


        keyCodeTable.put(KeyEvent.KEYCODE_DEL,0x08);//退格 BACK SPACE

        //空格区
        keyCodeTable.put(KeyEvent.KEYCODE_SPACE,0x20);
        keyCodeTable.put(KeyEvent.KEYCODE_ENTER,0x0D);
        keyCodeTable.put(KeyEvent.KEYCODE_DPAD_CENTER,0x0D);
        //小键盘ENTIER与KEYBOARD ENTER的DOM标识相同


        keyCodeTable.put(KeyEvent.KEYCODE_GRAVE,0xC0);// ` ~

        keyCodeTable.put(KeyEvent.KEYCODE_MINUS,0xBD);// -
        keyCodeTable.put(KeyEvent.KEYCODE_EQUALS,0xBB); // =
        keyCodeTable.put(KeyEvent.KEYCODE_LEFT_BRACKET,0xDB); //  [
        keyCodeTable.put(KeyEvent.KEYCODE_RIGHT_BRACKET,0xDD); //  ]
        keyCodeTable.put(KeyEvent.KEYCODE_SEMICOLON,0xBA); //  ;
        keyCodeTable.put(KeyEvent.KEYCODE_APOSTROPHE,0xDE); //  '
        keyCodeTable.put(KeyEvent.KEYCODE_BACKSLASH,0xDC); //  \
        keyCodeTable.put(KeyEvent.KEYCODE_COMMA,0xBC); //  ,
        keyCodeTable.put(KeyEvent.KEYCODE_PERIOD,0xBE); //  .
        keyCodeTable.put(KeyEvent.KEYCODE_SLASH,0xBF); //  /
        keyCodeTable.put(KeyEvent.KEYCODE_ALT_RIGHT,0x12);
        keyCodeTable.put(KeyEvent.KEYCODE_ALT_LEFT,0x12);

        keyCodeTable.put(KeyEvent.KEYCODE_NUMPAD_0,0x60); //  0
        keyCodeTable.put(KeyEvent.KEYCODE_NUMPAD_1,0x61); //  1
        keyCodeTable.put(KeyEvent.KEYCODE_NUMPAD_2,0x62); //  2
        keyCodeTable.put(KeyEvent.KEYCODE_NUMPAD_3,0x63); //  3
        keyCodeTable.put(KeyEvent.KEYCODE_NUMPAD_4,0x64); //  4
        keyCodeTable.put(KeyEvent.KEYCODE_NUMPAD_5,0x65); //  5
        keyCodeTable.put(KeyEvent.KEYCODE_NUMPAD_6,0x66); //  6
        keyCodeTable.put(KeyEvent.KEYCODE_NUMPAD_7,0x67); //  7
        keyCodeTable.put(KeyEvent.KEYCODE_NUMPAD_8,0x68); //  8
        keyCodeTable.put(KeyEvent.KEYCODE_NUMPAD_9,0x69); //  9
        keyCodeTable.put(KeyEvent.KEYCODE_NUMPAD_ADD,0x6B); //  +
        keyCodeTable.put(KeyEvent.KEYCODE_NUMPAD_SUBTRACT,0x6D); // -
        keyCodeTable.put(KeyEvent.KEYCODE_NUMPAD_MULTIPLY,0x6A); //  *
        keyCodeTable.put(KeyEvent.KEYCODE_NUMPAD_DIVIDE,0x6F); //  /
        keyCodeTable.put(KeyEvent.KEYCODE_NUMPAD_DOT,0x6E); //  .

        keyCodeTable.put(KeyEvent.KEYCODE_NUMPAD_ENTER,0x0D);

        keyCodeTable.put(KeyEvent.KEYCODE_NUM_LOCK,  0x90);

    }

    private void loadKeyMaps(){
        if(androidKeyMap == null) {
            androidKeyMap = new HashMap<String, Integer>();
        }
        // A file is read only while its map is empty, so a second call does not read it again.
        if(androidKeyMap.isEmpty()) {
            loadKeyMapFile("keymap_android.txt", androidKeyMap);
        }
        if(winKeyMap == null) {
            winKeyMap = new HashMap<String, Integer>();
        }
        if(winKeyMap.isEmpty()) {
            loadKeyMapFile("keymap_win.txt", winKeyMap);
        }

        // Joins the two files by name, so "X-29" in the Android file and "X-65" in the win file
        // store 29 -> 65. A name found in only one file adds nothing.
        for(Iterator<String> it = androidKeyMap.keySet().iterator(); it.hasNext(); ) {
            String key = it.next();
            int acode = androidKeyMap.get(key);
            if(winKeyMap.containsKey(key)) {
                int wcode = winKeyMap.get(key);
                keyCodeTable.put(acode, wcode);

            }
        }

    }

    /**
     * Does nothing without a name or a Context.
     */
    private final void loadKeyMapFile(String fname, HashMap<String, Integer> map) {
        if ((TextUtils.isEmpty(fname)) || (this.context == null)) {
            return;
        }
        InputStream in = null;
        try {
            in = this.context.getAssets().open(fname);
            InputStreamReader isr = new InputStreamReader(in);
            LineNumberReader lnr = new LineNumberReader(isr);
            String line;


            while ((line = lnr.readLine()) != null) {

                if (TextUtils.isEmpty(line))
                    continue;

                // Splitting "ENTER - 66" on "-" gives "ENTER " and " 66", which are trimmed below.
                // A line with no hyphen or with more than one, including one holding a negative
                // number, is skipped.
                String[] splitArray = line.split("-");
                if (splitArray.length != 2)
                    continue;

                String key = splitArray[0].trim();
                String codeStr = splitArray[1].trim();
                try {
                    // Parses a decimal number, and when a name repeats, the later line wins. A bad
                    // number is logged, and reading goes on with the next line.
                    Integer code = Integer.parseInt(codeStr);
                    map.put(key, code);
                }
                catch (NumberFormatException nfe){
                    nfe.printStackTrace();
                }

            }
        } catch (Exception e) {
            // Any other failure, such as a missing asset, stops reading, but the pairs already
            // stored are kept.
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (Exception e1) {
            }
        }
    }


    /**
     * Returns 0 for a code of zero or less and for a code that has no pair, so KEYCODE_TAB gives
     * 0x09 and an unmapped key gives 0.
     */
    public int mapKeyCode(int androidKeyCode){

        if(androidKeyCode <= 0)
            return 0;
        Integer ret;
        // The key is looked up before get because get returns null for a missing key, and unboxing
        // that null into the int result would throw.
        if(keyCodeTable.indexOfKey(androidKeyCode) >= 0)
            ret = keyCodeTable.get(androidKeyCode);
        else ret = 0;
        return ret;
    }

    /**
     * Uses the same rules as mapKeyCode, so it returns true exactly when mapKeyCode would return
     * the stored value instead of the fallback 0.
     */
    public boolean hasKeyMapping(int keyCode) {
        if (keyCode <= 0)
            return false;
        return keyCodeTable.indexOfKey(keyCode) >= 0;
    }

}
