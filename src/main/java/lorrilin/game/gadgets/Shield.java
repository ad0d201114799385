package lorrilin.game.gadgets;

import lorrilin.game.game.PhysicsModifier;
import lorrilin.game.physics.Vector;
import lorrilin.game.rules.Constants;
import lorrilin.game.rules.Item;
import lorrilin.game.weapons.Shell;

//PURPOSE: Shield function
//APPEARANCE: non-countable item
public abstract class Shield extends Item{
    /**
     * The constructor calls Recharge, and so the subclass Charge, before subclass fields are set,
     * so Charge must not use instance state. Any shield accepts another at cost 0 without changing
     * energy. Keep becomes false once energy reaches 0, including after Sell.
     */
    protected int energy;

    //FUNC: constructor
    public Shield(){ Recharge(); }
    //FUNC: Recharge
    public void Recharge(){ energy=Charge(); }
    //FUNC: effect
    public abstract boolean Effect(Shell shell, Vector pointer, PhysicsModifier modifier);
    //FUNC: Charge
    public abstract int Charge();
    //FUNC: Return charge percent
    public double ChargePercent() { return (double)energy/Charge(); }
    //FUNC: Get energy
    public int getEnergy(){ return energy; }
    //FUNC: Set energy
    public void setEnergy(int energy){ this.energy=energy; }
    //FUNC: Keep
    public boolean Keep() { return energy>0; }
    //FUNC: Count
    public int GetCount() { return 1; }
    //FUNC: AddPrice( return other instanceof shield?0:-1 )
    public int AddPrice(Item other) { return (other instanceof Shield)?0:-1; }
    //FUNC: Add()
    public int Add(Item other) { return (other instanceof Shield)?0:-1; }
    //FUNC: Half price
    public int SellPrice(){ return (int)(GetPrice()*Constants.SELL_RATIO); }
    //FUNC: Sell()
    public int Sell() { energy=0; return (int)(GetPrice()*Constants.SELL_RATIO); }
    //FUNC: Serialize
    public String Serialize() { return ""+energy; }
    //FUNC: Initialize(String)
    public void Initialize(String str) { energy=Integer.parseInt(str); }
}
