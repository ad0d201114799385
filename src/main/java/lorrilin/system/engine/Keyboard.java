/*
 * Turns a touch on the on-screen keyboard into a key-down on the listener. The touch arrives as x
 * and y fractions, with larger y higher up. Four bands of y pick the row and tenths of x pick the
 * key, and every event passes KEYCODE_SOFT_RIGHT as the key code with the real key inside the
 * KeyEvent.
 */
package lorrilin.system.engine;

import android.view.KeyEvent;

import lorrilin.system.opengl.GLKeyHandler;

public class Keyboard {

    public static void keyEvent(GLKeyHandler listener,float x,float y)
    {

        if(y>0.75f)
        {
            // Digits run 1 to 9 and then 0: x = 0.05 gives (0+1)%10 = 1, and x = 0.95 gives
            // (9+1)%10 = 0.
            int n = (((int)(x*10)+1)%10);
            listener.onKeyDown(KeyEvent.KEYCODE_SOFT_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0+n));
        }
        else if(y>0.50f){


                    // x must stay below 1.0 in these rows, because 1.0 would index an eleventh
                    // key.
                    listener.onKeyDown(KeyEvent.KEYCODE_SOFT_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN,(new int[]{KeyEvent.KEYCODE_Q,KeyEvent.KEYCODE_W,KeyEvent.KEYCODE_E,KeyEvent.KEYCODE_R,KeyEvent.KEYCODE_T,KeyEvent.KEYCODE_Y,KeyEvent.KEYCODE_U,KeyEvent.KEYCODE_I,KeyEvent.KEYCODE_O,KeyEvent.KEYCODE_P})[(int)(x*10)]));
        }
        else if(y>0.25f){

                     listener.onKeyDown(KeyEvent.KEYCODE_SOFT_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN,(new int[]{KeyEvent.KEYCODE_A,KeyEvent.KEYCODE_S,KeyEvent.KEYCODE_D,KeyEvent.KEYCODE_F,KeyEvent.KEYCODE_G,KeyEvent.KEYCODE_H,KeyEvent.KEYCODE_J,KeyEvent.KEYCODE_K,KeyEvent.KEYCODE_L,KeyEvent.KEYCODE_DEL})[(int)(x*10)]));
        }
        else{
            int[] bottomRow = {KeyEvent.KEYCODE_Z,KeyEvent.KEYCODE_X,KeyEvent.KEYCODE_C,KeyEvent.KEYCODE_V,KeyEvent.KEYCODE_B,KeyEvent.KEYCODE_N,KeyEvent.KEYCODE_M};
            if(x<0.7f){
                listener.onKeyDown(KeyEvent.KEYCODE_SOFT_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, bottomRow[(int)(x*10)]));
            }else if(x<0.85f)
                listener.onKeyDown(KeyEvent.KEYCODE_SOFT_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_SPACE));
            else
                listener.onKeyDown(KeyEvent.KEYCODE_SOFT_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_ENTER));
        }

    }

}
