package lorrilin.game.gadgets;

import lorrilin.game.rules.Constants;
import lorrilin.game.rules.Item;

//PURPOSE: refer to item.java
public class Magnet extends Item{
    private static String name=new String("Magnet");
    private static String description=new String("Applies force on enemy bombs, pushing them away.");

    private boolean keep=true;

    /**
     * Force is zero outside 25..130 and otherwise linear in 240 minus distance. At 25 it is 0.0387
     * and at 130 it is 0.0198, so it falls to zero abruptly past 130.
     */
    public double GetForce(double distance){
        if((distance>radarRange) || (distance<minDist)) return 0;
        return 0.00018*(240-distance); }

    private static final double minDist=25; //minimal target range

    private static final double radarRange=130; //radar range

    //FUNC: GetPrice()
    public int GetPrice() { return 2300; }
    //FUNC: AddPrice()
    public int AddPrice(Item other){
        // Another magnet or an iron dome is accepted at cost 0 and changes nothing; anything else
        // gives -1.
        if(!((other instanceof Magnet)||(other instanceof IronDome))){ return -1; }
        else { return 0; } }
    //FUNC: Add()
    public int Add(Item other){
        if(!((other instanceof Magnet)||(other instanceof IronDome))){ return -1; }
        else { return 0; } }
    //FUNC: Keep
    public boolean Keep(){ return keep; }
    //FUNC: Count
    public int GetCount(){ return 1; }
    //FUNC: Returns half of it's price
    public int SellPrice(){ return (int)(GetPrice()*Constants.SELL_RATIO); }
    //FUNC: Sells it
    public int Sell(){ keep=false; return (int)(GetPrice()*Constants.SELL_RATIO); }
    //FUNC: Serialize
    public String Serialize(){ return "0"; }
    public void Initialize(String str){ }
    //FUNC: Name
    public String GetName() {
        return name; }
    //FUNC: Description
    public String GetDescription() {
        return description; }
}
