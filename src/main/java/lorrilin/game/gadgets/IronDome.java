package lorrilin.game.gadgets;

import java.util.Collection;
import java.util.LinkedList;

import lorrilin.game.game.Algo;
import lorrilin.game.game.PhysicsModifier;
import lorrilin.game.rules.Constants;
import lorrilin.game.rules.Item;
import lorrilin.game.weapons.Shell;
import lorrilin.game.world.IronDomeTank;
import lorrilin.game.world.Tank;

//PURPOSE: refer to item.java
public class IronDome extends Item{
    private static String name=new String("Iron Dome");
    private static String description=new String("An air defense system designed to intercept enemy missiles. Interceptors are sold separately.");

    /**
     * Number of ApplyDomeDefense calls skipped after a launch attempt.
     */
    private static final int RELOAD_TIME=120;

    private static final int domeRange=63;
    private static final int minDist=80; //minimal target range
    private static final int radarRange=240;	//radar range
    private static final int minHeight=40;	//minimal height above

    private int cooldownTimer=0;

    /**
     * Shells stay here until StopTrack removes them or their launch fails. GetLastTargeted throws
     * NoSuchElementException while this is empty.
     */
    private LinkedList<Shell> trackList=new LinkedList<Shell>();

    //FUNC: GetPrice()
    public int GetPrice() { return 1000; }
    //FUNC: AddPrice()
    public int AddPrice(Item other){
        if(!((other instanceof IronDome)||(other instanceof Magnet))){ return -1; }
        else { return 0; } }
    //FUNC: Add()
    public int Add(Item other){
        if(!((other instanceof IronDome)||(other instanceof Magnet))){ return -1; }
        else { return 0; } }
    //FUNC: Keep?
    private boolean keep=true;
    public boolean Keep(){ return keep; }
    //FUNC: Count
    public int GetCount(){ return 1; }
    //FUNC: Gets the last shell that was targeted
    public Shell GetLastTargeted(){ return trackList.getLast(); }
    //FUNC: Returns half of it's price
    public int SellPrice(){ return (int)(GetPrice()*Constants.SELL_RATIO); }
    //FUNC: Sells it
    public int Sell(){ keep=false; return (int)(GetPrice()*Constants.SELL_RATIO); }
    //FUNC: Serialize
    public String Serialize(){ return "0"; }
    /**
     * Nothing is restored, so cooldown and tracking start empty after loading.
     */
    public void Initialize(String str){ }
    //FUNC: Name
    public String GetName() {
        return name; }
    //FUNC: Description
    public String GetDescription() {
        return description; }
    //FUNC: Stop interceptor from tracking
    public void StopTrack(Shell sh){
        trackList.remove(sh); }

    //FUNC: Managing dome tank defense system
    public void ApplyDomeDefense(Collection<Shell> challenge, PhysicsModifier modifier, IronDomeTank tank){
        // At most one shell is engaged per call. It must be simple, not owned by the dome's owner,
        // 80 to 240 from the owner's tank, more than 40 above it, and untracked. Its predicted
        // landing must also be within 63 of the tank's terrain x. Without an owner tank nothing
        // happens.
        boolean done=false;
        // While cooling down, no shell is scanned.
        if(cooldownTimer>0) { cooldownTimer--; }
        else if(tank.GetOwner().GetTank()!=null){
            Tank ownertank=tank.GetOwner().GetTank();
            for(Shell s:challenge)
                if(s.IsSimple()&&(s.GetOwner()!=tank.GetOwner())){
                    double dist=s.GetPosition().VectorTo(ownertank.GetPosition()).GetR();
                    //radarRange: check if it's in range
                    if(dist>=minDist && dist<=radarRange){
                        //minHeight: check if it's at the right height (can't see the ones below/beneath you)
                        if((s.GetPosition().PosY()-ownertank.GetPosition().PosY())>minHeight){
                            //FINALLY, check if it's not already being pursed
                            if(!trackList.contains(s)){
                                int predicted_landing=Algo.PredictParabollicIntersection(s.GetVelocity().GetX(),s.GetVelocity().GetY(),
                                        s.GetPosition().PosX(),s.GetPosition().PosY(),ownertank.GetPosition().TerrainY());
                                if((Math.abs(predicted_landing-ownertank.GetPosition().TerrainX()))<domeRange){
                                    //if shell is coming towards dome:
                                    done=true;
                                    trackList.add(s);
                                    // A failed launch untracks the shell, but done stays true, so
                                    // the cooldown still starts.
                                    if(!tank.GetOwner().FireDome(modifier)) { trackList.remove(s); }
                                    break; } } } } }

            if(done) cooldownTimer=RELOAD_TIME; } }
}
