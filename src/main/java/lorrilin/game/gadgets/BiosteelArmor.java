package lorrilin.game.gadgets;

import lorrilin.game.rules.Constants;
import lorrilin.game.rules.Item;
import lorrilin.game.weapons.Shell;

//PURPOSE: Armor. non-stackable item. heals 250 every turn
//FUNCTIONS: Damage of shell functions
//APPEARANCE: Items menu
public class BiosteelArmor extends Item{
    private static String name=new String("BioSteel Armor");
    private static String description=new String("Provides 1000 armor. Regenerates 250 armor when your turn starts.");

    /**
     * Heal caps this at 1000 even when it was above that, so 1200 healed by 250 becomes 1000.
     */
    private int armor=0;

    //FUNC: Constructor
    public BiosteelArmor(){}
    public BiosteelArmor(String init) { Initialize(init); }

    //FUNC: Convert armor to price
    private static int ArmorToPrice(int armor){ return (int)Math.ceil(armor*1); }
    //FUNC: Count
    public int GetCount() { return armor; }

    //FUNC: Find out how much damage is let through, depleted armor accordinagly
    public int Damage(int damage, Shell shell){
        // The penetrated share passes straight through and the rest is scaled by the multiplier.
        // Example: damage 100, penetrator 0.5, multiplier 2 gives ar_damage 100 and undamage 50.
        int ar_damage=(int)(damage*(1-shell.ArmorPenetrator())*shell.ArmorMultiplier());
        int undamage=(int)(damage*shell.ArmorPenetrator());
        // Armor 40 cannot hold the scaled 100, so it empties, and 50+(100-40)/2=80 is returned.
        if(armor>=ar_damage){ armor-=ar_damage; }
        else {
            undamage+=((ar_damage-armor)/shell.ArmorMultiplier());
            armor=0; }
        return undamage;
    }

    //FUNC: Returns additional armor price
    public int AddPrice(Item other){
        // A same-type upgrade costs the armor gain. Plate and bearskin offers are accepted at 0
        // with no change, and anything else gives -1.
        int price=0;
        if(other instanceof BiosteelArmor){
            int ar=((BiosteelArmor)other).armor-armor;
            if(ar>0){ price=ArmorToPrice(ar); } }
        else if((other instanceof PlateArmor)||(other instanceof BearskinArmor)){
            price=0; }
        else { price=-1; }
        return price; }
    //FUNC: Adds armor
    public int Add(Item other){
        int price=0;
        if(other instanceof BiosteelArmor){
            price=AddPrice(other);
            // Replaces armor with the offered total only when the upgrade cost something.
            if(price>0){ armor=((BiosteelArmor)other).armor; } }
        else if((other instanceof PlateArmor)||(other instanceof BearskinArmor)){
            price=0; }
        else { price=-1; }
        return price; }
    //FUNC: Heals bioshield by gived amount, until 1000 is reached.
    public void Heal(int amount){ armor=Math.min(armor+amount,1000); }
    //FUNC: The price of the armor
    public int GetPrice() { return ArmorToPrice(armor); }
    //FUNC: Sell prize
    public int SellPrice(){ return (int)(ArmorToPrice(armor)*Constants.SELL_RATIO); }
    //FUNC: Sell
    public int Sell() { int price=SellPrice(); armor=0; return price; }
    //FUNC: Name
    public String GetName() { return name; }
    //FUNC: Description
    public String GetDescription() { return description; }
    //FUNC: Keep
    public boolean Keep(){ return armor>0; }

    //FUNC: Serialize armor
    public String Serialize() { return ""+armor; }
    public void Initialize(String str){ armor=Integer.parseInt(str); }
}
