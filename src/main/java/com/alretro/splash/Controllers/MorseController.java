/*
 * Supplies flash timings in milliseconds, all derived from a single 400 ms unit: the pulse lengths
 * for a character, the gap after each pulse and the pause after a whole message.
 */
package com.alretro.splash.Controllers;

import java.util.ArrayList;

public class MorseController {

    private static Integer morseDelta = 400;

    /**
     * Only a, o and s, in either case, have pulses. A short pulse is one unit and a long pulse is
     * two units; any other character returns an empty list.
     */
    public static ArrayList<Integer> getCharTimeOut(char symbol){
        ArrayList<Integer> values = new ArrayList<Integer>();
        if(symbol == 'a' || symbol == 'A') {
            values.add(morseDelta); // точка
            values.add(morseDelta * 2); // тире
        }

        if(symbol == 'o' || symbol == 'O') {
            values.add(morseDelta * 2);
            values.add(morseDelta * 2);
            values.add(morseDelta * 2);
        }

        if(symbol == 's' || symbol == 'S') {
            values.add(morseDelta);
            values.add(morseDelta);
            values.add(morseDelta);
        }

        return values;
    }

    public static int betweenTimeOut(){
        return morseDelta * 4;
    }

    public static int betweenSignal() {
        return morseDelta;
    }
}
