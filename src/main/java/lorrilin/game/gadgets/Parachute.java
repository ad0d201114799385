package lorrilin.game.gadgets;

import lorrilin.game.rules.CountableItem;

//PURPOSE: Parachute. stackable item. protects from fall damage.
//APPEARANCE: Items menu
public class Parachute extends CountableItem{
    /**
     * Priced per unit at 100, and a new purchase holds GetBatch(), which is 3.
     */
    private static String name=new String("Parachute");
    private static String description=new String("Protects from fall damage. Single use.");

    //FUNC: Price for single parachute
    public int SinglePrice() { return 100; }
    //FUNC: Default count, when purchasing new
    public int GetBatch() { return 3; }
    //FUNC: Name
    public String GetName() { return name; }
    //FUNC: Description
    public String GetDescription() { return description; }
}
