package lorrilin.game.gadgets;

import lorrilin.game.rules.Constants;
import lorrilin.game.rules.Item;
import lorrilin.game.weapons.Shell;

//PURPOSE: Armor. non-stackable item.
//FUNCTIONS: Damage of shell functions
//APPEARANCE: Items menu
public class PlateArmor extends Item{
    private static String name=new String("Plate Armor");
    private static String description=new String("The plate armor absorbs 1500 damage before being penetrated.");

    /**
     * Protected, so subclasses can read and change it directly.
     */
    protected int armor=0;

    //FUNC: Constructor
    public PlateArmor(){}
    public PlateArmor(String init) { Initialize(init); }

    //FUNC: Find out how much damage is let through, depleted armor accordinagly
    public int Damage(int damage, Shell shell){
        // The penetrated share passes straight through and the rest is scaled by the multiplier.
        // Example: damage 100, penetrator 0.5, multiplier 2 gives ar_damage 100 and undamage 50.
        int ar_damage=(int)(damage*(1-shell.ArmorPenetrator())*shell.ArmorMultiplier());
        int undamage=(int)(damage*shell.ArmorPenetrator());
        // Armor drops by the scaled share when it can hold it. Armor 40 instead empties and returns
        // 50+(100-40)/2=80.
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
        // A same-type upgrade costs the armor gain. Biosteel and bearskin offers are accepted at 0
        // with no change, and anything else gives -1.
        int price=0;
        if(other instanceof PlateArmor){
            int ar=((PlateArmor)other).armor-armor;
            if(ar>0){ price=ArmorToPrice(ar); } }
        else if((other instanceof BiosteelArmor)||(other instanceof BearskinArmor)){
            price=0; }
        else { price=-1; }
        return price; }
    //FUNC: Adds armor
    public int Add(Item other){
        int price=0;
        if(other instanceof PlateArmor){
            price=AddPrice(other);
            // Replaces armor with the offered total only when the upgrade cost something.
            if(price>0){ armor=((PlateArmor)other).armor; } }
        else if((other instanceof BiosteelArmor)||(other instanceof BearskinArmor)){
            price=0; }
        else { price=-1; }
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
