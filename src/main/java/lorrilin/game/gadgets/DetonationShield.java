package lorrilin.game.gadgets;

import lorrilin.game.game.PhysicsModifier;
import lorrilin.game.physics.Vector;
import lorrilin.game.weapons.DiggerBomb;
import lorrilin.game.weapons.Interceptor;
import lorrilin.game.weapons.Shell;

//PURPOSE: refer to shield.java
//APPEARANCE: Items menu
public class DetonationShield extends Shield{
    private static String name=new String("Detonation Shield");
    private static String description=new String("This shield absorbs all hits in a safe distance from the tank, losing energy from the damage.");

    //FUNC: Effect
    public boolean Effect(Shell shell, Vector pointer, PhysicsModifier modifier){
        boolean triggered=false;
        // Seeker missiles never trigger it, and an empty shield does nothing.
        if((energy>0)&&(!(shell instanceof Interceptor.SeekerMissile))){
            if((pointer.GetR()<25)){
                triggered=true;
                if(!shell.IsShieldSafe()){
                    // Stepping back first makes the explosion happen at the previous position,
                    // before the shell gets any closer.
                    shell.MoveToPreviousPosition();
                    //Reflecting digger have to be treated differently...
                    if(shell instanceof DiggerBomb.DiggerShell){
                        // Diggers get their reversed velocity set as gravity and applied once,
                        // pushing them back out.
                        shell.OverrideGravity(shell.GetVelocity().Multiply(-1.0));
                        shell.ApplyGravity(); }
                    //Explode the detonation shield
                    energy-=shell.ShieldExplode(modifier);
                    if(energy<0){ energy=0; } } } }
        return triggered; }

    //FUNC: Charge
    public int Charge() { return 2000; }
    //FUNC: Price
    public int GetPrice(){ return 2000; }
    //FUNC: Return name
    public String GetName() { return name; }
    //FUNC: Return short description
    public String GetDescription() { return description; }
}
