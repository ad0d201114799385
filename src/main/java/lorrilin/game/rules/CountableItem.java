/*
 * Represents a stack of identical units. The amount starts at the batch size and the price scales
 * with it. Using or selling removes one unit, and stacking adds the counts of items of the same
 * class. Serialize and Initialize carry only the amount.
 */
package lorrilin.game.rules;

/**
 * CountableItem
 * 
 * A countable item is bought in batches, is sold one unit at a time
 * and stacks with other items of the same class.
 * 
 */
abstract public class CountableItem extends Item {

	public abstract int SinglePrice();
	public abstract int GetBatch();
	
	private int amount;
	
	public CountableItem() {
		// GetBatch is called on the subclass from this constructor, so it must not depend on
		// subclass fields.
		amount = GetBatch();
	}

	public boolean UseOnce() {
		if (amount>0) {
			amount--;
			return true;
		}
		return false;
	}

	@Override
	public boolean Keep() {
		return amount>0;
	}

	@Override
	public int GetCount() {
		return amount;
	}
	
	@Override
	public int AddPrice(Item i) {
		if (this.getClass().isInstance(i))
			return i.GetPrice();
		return -1;
	}
	
	public void SetAmount(int n) {
		amount = n;
	}

	@Override
	public int Add(Item i) {
		if (this.getClass().isInstance(i) && i instanceof CountableItem) {
			// Example: 2 units plus a batch of 3 gives 5. The return value is the added item's
			// full price, for example 3*400=1200.
			amount+=((CountableItem)i).amount;
			return i.GetPrice();
		}
		return -1;
	}

	@Override
	public int GetPrice() {
		return amount*SinglePrice();
	}

	@Override
	public int SellPrice() {
		// The value is truncated per unit, for example 1000*0.5=500.
		return (int)(SinglePrice()*Constants.SELL_RATIO);
	}

	@Override
	public int Sell() {
		int r;
		if (amount>0) {
			r = SellPrice();
			amount--;
		} else
			r=0;
		return r;
	}

	@Override
	public String Serialize() {
		return ""+amount;
	}

	@Override
	public void Initialize(String line) {
		amount = Integer.parseInt(line);
	}
}
