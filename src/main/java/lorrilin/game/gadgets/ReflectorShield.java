package lorrilin.game.gadgets;

import android.media.MediaPlayer;

import lorrilin.game.game.PhysicsModifier;
import lorrilin.game.physics.Vector;
import lorrilin.game.weapons.Interceptor;
import lorrilin.game.weapons.Roller;
import lorrilin.game.weapons.RollerMIRV;
import lorrilin.game.weapons.Shell;
import lorrilin.system.R;
import lorrilin.system.sound.Sound;

//PURPOSE: refer to shield.java
//APPEARANCE: Items menu
public class ReflectorShield extends Shield{
    private static String name=new String("Reflector Shield");
    private static String description=new String("Anything that hits the shield is mirrored back, producing drain proportional to the shell's speed.");

    /**
     * Holds only the most recent crash player.
     */
    private MediaPlayer sound;

    //FUNC: Effect
    public boolean Effect(Shell shell, Vector pointer, PhysicsModifier modifier){
        boolean triggered=false;
        if((energy>0)&&(!(shell instanceof Interceptor.SeekerMissile))){
            // Inclusive radius: exactly 25 still reflects.
            if(!(pointer.GetR()>25)){
                triggered=true;
                // Shield-safe shells count as triggered without drain. Others drain 1000 times
                // ShieldReflect's result, truncated to int, so 0.5 costs 500 of 14000.
                if(shell.IsShieldSafe()){ }
                else {
                    //Drain energy according to shell's velocity and shield's quality (in this case constant)
                    energy-=1000.0/*QUALITY*/*shell.ShieldReflect(pointer);
                    if(energy<0){ energy=0; }
                    // Roller bombs reflect silently.
                    if(!((shell instanceof Roller.RollerBomb)||(shell instanceof RollerMIRV.RollerBomb))){
                            sound=Sound.playSound(R.raw.crash); }
                } } }
        return triggered; }

    //FUNC: Charge
    public int Charge() { return 14000; }
    //FUNC: Price
    public int GetPrice(){ return 2000; }
    //FUNC: Return name
    public String GetName() { return name; }
    //FUNC: Return short description
    public String GetDescription() { return description; }
}
