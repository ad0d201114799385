package lorrilin.game.gadgets;

import lorrilin.game.rules.Constants;
import lorrilin.game.rules.Item;
import lorrilin.game.weapons.Shell;

//PURPOSE: Armor. non-stackable item. when damage is dealt, if damage>50 damage is reduced by up to 200 (not below 50).
//FUNCTIONS: Damage of shell functions
//APPEARANCE: Items menu
public class BearskinArmor extends Item{
    private static String name=new String("Bearskin Armor");
    private static String description=new String("Provides 1000 armor and reduces damage by 200 (until 50).");

    private int armor=0;

    //FUNC: Constructor
    public BearskinArmor(){}
    public BearskinArmor(String init) { Initialize(init); }

    //FUNC: Convert armor to price
    private static int ArmorToPrice(int armor){ return (int)Math.ceil(armor*1); }
    //FUNC: Count
    public int GetCount() { return armor; }

    //FUNC: Find out how much damage is let through, depleted armor accordinagly
    public int Damage(int damage, Shell shell){
        // Damage above 50 loses up to 200 but never drops below 50: 120 becomes 50, 400 becomes
        // 200, 30 stays 30. The reduced value feeds both the armor and the pass-through split
        // below.
        if(damage>50){ damage-=Math.min(200,damage-50); }
        int ar_damage=(int)(damage*(1-shell.ArmorPenetrator())*shell.ArmorMultiplier());
        int undamage=(int)(damage*shell.ArmorPenetrator());
        // Armor drops by the scaled share when it can hold it. Otherwise it empties, and
        // the unabsorbed scaled part is divided back by the multiplier.
        if(armor>=ar_damage){ armor-=ar_damage; }
        else {
            undamage+=((ar_damage-armor)/shell.ArmorMultiplier());
            armor=0; }
        return undamage;
    }

    //FUNC: Returns additional armor price
    public int AddPrice(Item other){
        // A same-type upgrade costs the armor gain at one per point. Plate and biosteel offers are
        // accepted at 0 and change nothing. Anything else gives -1.
        int price=0;
        if(other instanceof BearskinArmor){
            int ar=((BearskinArmor)other).armor-armor;
            if(ar>0){ price=ArmorToPrice(ar); } }
        else if((other instanceof PlateArmor)||(other instanceof BiosteelArmor)){
            price=0; }
        else { price=-1; }
        return price; }
    //FUNC: Adds armor
    public int Add(Item other){
        int price=0;
        if(other instanceof BearskinArmor){
            price=AddPrice(other);
            // Replaces armor with the offered total only when the upgrade cost something.
            if(price>0){ armor=((BearskinArmor)other).armor; } }
        else if((other instanceof PlateArmor)||(other instanceof BiosteelArmor)){
            price=0; }
        else { price=-1; }
        return price; }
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
    /**
     * A non-numeric string makes Integer.parseInt throw NumberFormatException.
     */
    public void Initialize(String str){ armor=Integer.parseInt(str); }
}
