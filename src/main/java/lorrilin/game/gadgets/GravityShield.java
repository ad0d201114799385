/*
 * Deflects enemy shells that come within 25 units of the tank. On first entry a shell's gravity is
 * scaled by FACTOR, ApplyGravityShield runs once and the shell is recorded; after it leaves the
 * radius it is dropped and gets standard gravity again. Effect returns true while a shell is
 * inside, shield-safe ones included, and does nothing without energy or for seeker missiles.
 */
package lorrilin.game.gadgets;

import java.util.LinkedList;

import lorrilin.game.game.PhysicsModifier;
import lorrilin.game.physics.Vector;
import lorrilin.game.rules.Constants;
import lorrilin.game.weapons.Interceptor;
import lorrilin.game.weapons.Shell;

//PURPOSE: refer to shield.java
//APPEARANCE: Items menu
public class GravityShield extends Shield{
    private static String name=new String("Gravity Shield");
    private static String description=new String("This shield aleters space-time and changes the direction of incoming shells.");

    public static float FACTOR=0.5f; //how much it changes gravity
    /**
     * Shells already pushed, so each gets one push per entry into the radius.
     */
    private LinkedList<Shell> shellsInEffect=new LinkedList<Shell>();

    //FUNC: Effect
    public boolean Effect(Shell shell, Vector pointer, PhysicsModifier modifier){
        boolean triggered=false;
        if((energy>0)&&(!(shell instanceof Interceptor.SeekerMissile))){
            if(pointer.GetR()>25){
                shellsInEffect.remove(shell);
                // Removing a shell that was never caught changes nothing, so this runs harmlessly
                // for every distant shell.
                shell.OverrideGravity(Constants.GRAVITY); }
            else if(shell.IsShieldSafe()){ triggered=true; }
            else if(!shellsInEffect.contains(shell)){
                //Gravity shield is active
                triggered=true;
                shell.OverrideGravity(Constants.GRAVITY.Multiply(FACTOR));
                shell.ApplyGravityShield(pointer);
                shellsInEffect.add(shell); } }
        return triggered; }

    //FUNC: Charge
    public int Charge() { return 8; }
    //FUNC: Price
    public int GetPrice(){ return 2000; }
    //FUNC: Return name
    public String GetName() { return name; }
    //FUNC: Return short description
    public String GetDescription() { return description; }
}
