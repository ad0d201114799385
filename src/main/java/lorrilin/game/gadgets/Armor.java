package lorrilin.game.gadgets;

import lorrilin.game.rules.Constants;
import lorrilin.game.rules.Item;
import lorrilin.game.weapons.Shell;

//PURPOSE: Armor. non-stackable item
//FUNCTIONS: Damage of shell functions
//APPEARANCE: Items menu
public class Armor extends Item{
    private static String name=new String("Armor");
    private static String description=new String("Absorbs damage inflicted by explosions.");

    private int armor=0;

    //FUNC: Constructor
    public Armor(){}
    public Armor(String init) { Initialize(init); }

    //FUNC: Find out how much damage is let through, depleted armor accordinagly
    public int Damage(int damage, Shell shell){
        // The penetrated share of damage passes straight through. The rest is scaled by the
        // shell's multiplier against armor. Example: damage 100, penetrator 0.5, multiplier 2
        // gives ar_damage 100 and undamage 50.
        int ar_damage=(int)(damage*(1-shell.ArmorPenetrator())*shell.ArmorMultiplier());
        int undamage=(int)(damage*shell.ArmorPenetrator());
        // If armor can hold the scaled share, it drops by that share, and only the penetrated
        // share is returned. If it cannot, armor empties. With armor 40 in the example above, the
        // result is 50+(100-40)/2=80.
        if(armor>=ar_damage){ armor-=ar_damage; }
        else {
            undamage+=((ar_damage-armor)/shell.ArmorMultiplier());
            armor=0; }
        return undamage;
    }
    //FUNC: Name
    public String GetName() { return name; }
    //FUNC: Description
    public String GetDescription() { return description; }
    //FUNC: Keep
    public boolean Keep(){ return armor>0; }

    //FUNC: Convert armor to price
    private static int ArmorToPrice(int armor){ return (int)Math.ceil(armor*1); }
    //FUNC: Count
    public int GetCount() { return armor; }
    //FUNC: Returns additional armor price
    public int AddPrice(Item other){
        int price=-1;
        if(other instanceof Armor){
            // Upgrade only: the price is the armor gain at one per point, so 300 to 1000 costs
            // 700. An equal or lower offer costs 0, and a non-Armor offer gives -1.
            int ar=((Armor)other).armor-armor;
            price=(ar<=0)?0:ArmorToPrice(ar);
        }
        return price; }
    //FUNC: Adds armor
    public int Add(Item other){
        int price=-1;
        if(other instanceof Armor){
            price=AddPrice(other);
            // Armor is replaced by the offered total, not summed, and only when the upgrade cost
            // something.
            if(price>0){ armor=((Armor)other).armor; } }
        return price; }
    //FUNC: The price of the armor
    public int GetPrice() { return ArmorToPrice(armor); }
    //FUNC: Sell prize
    public int SellPrice(){ return (int)(ArmorToPrice(armor)*Constants.SELL_RATIO); }
    //FUNC: Sell
    public int Sell() { int price=SellPrice(); armor=0; return price; }

    //FUNC: Serialize armor
    public String Serialize() { return ""+armor; }
    public void Initialize(String str){ armor=Integer.parseInt(str); }
}
