package lorrilin.game.rules;

import java.util.LinkedList;
import java.util.List;

/**
 * Inventory
 * 
 * A specialized inventory class for storing lists of items.
 * 
 */
public class Inventory<Content extends Item> {
	
	private List<Content> inventory;
	
	public Inventory() {
		inventory = new LinkedList<Content>();
	}
	
	// returns an item of required type, but only if exists
	public <T extends Content> T GetType(Class<T> item) {
		// First match in insertion order; null when none exists.
		for (Content i : inventory) {
			if (item.isInstance(i))
				return item.cast(i);
		}
		return null;
	}
	
	// returns a filtered list of objects
	public <T extends Content> List<T> Filter(Class<T> item) {
		LinkedList<T> r = new LinkedList<T>();
		for (Content i : inventory) {
			if (item.isInstance(i))
				r.add(item.cast(i));
		}
		return r;
	}
	
	// returns a copy of the inventory list
	public List<Content> GetAll() {
		// A copy, so callers can reorder or remove without touching the inventory.
		return new LinkedList<Content>(inventory);
	}
	
	// price of adding an item, without adding it
	public int AddPrice(Content i) {
		for (Content j : inventory) {
			// The first item accepting the stack sets the price, so item order decides where
			// stacking happens.
			int r = j.AddPrice(i);
			if (r>=0)
				return r;
		}
		// Nothing stacks, so the item would be added as a new entry at its full price.
		return i.GetPrice();
	}

	// adds an item, stacking it onto an existing one if possible
	public int Add(Content i) {
		for (Content j : inventory) {
			int r = j.Add(i);
			if (r>=0)
				return r;
		}
		inventory.add(i);
		return i.GetPrice();
	}
	
	// adds all items of another inventory; returns false and adds nothing
	// if any of them would be added for free
	public boolean Add(Inventory<Content> r) {
		for (Content p : r.inventory) {
			// Checks every item before adding any, so a rejected merge leaves this inventory
			// unchanged.
			if (AddPrice(p) == 0)
				return false;
		}
		
		for (Content p : r.inventory) {
			Add(p);
		}
		return true;
	}
	
	public void Remove(Content i) {
		inventory.remove(i);
	}
}
