/**
 * Growable array list. add grows the backing array when full; remove shifts later items left and
 * nulls the freed slot, so order is kept. A growth above 0 adds that many slots per resize, and 0
 * doubles the length. ensureCapacity takes minCapacity when that is still short, so capacity 0
 * grows to 1.
 */
public final class ObjectList {
    public Object[] items;
    public int size;
    public int growth;
    
	public ObjectList (int capacity, int growth){
		this.items = new Object[capacity];
		this.growth = growth;
	}
	
	public ObjectList (int capacity){
		this(capacity, 0);
	}
	
	public ObjectList(){
		this(10);
	}
	
	public final Object get (int i){
		return this.items[i];
	}
	
	public final void remove (int i){
		// i must be below size; with i = size - 1 nothing shifts and only the last slot is
		// cleared.
		int moved = this.size - i - 1;
		if (moved > 0)
			System.arraycopy(this.items, i + 1, this.items, i, moved);
		this.items[--this.size] = null;
	}
	
	public final void add (Object obj){
		if (this.size + 1 > this.items.length)
			ensureCapacity(this.size + 1);
		this.items[this.size++] = obj;
	}
	
	public final void clear (){
		for (int i = 0; i < this.size; i++) this.items[i] = null;
		this.size = 0;
	}
	
	private void ensureCapacity (int minCapacity){
		int capacity = this.items.length;
		Object[] oldItems = this.items;
		if (this.growth > 0)
			capacity += this.growth;
		else capacity <<= 1;
		if (capacity < minCapacity)
			capacity = minCapacity;
		this.items = new Object[capacity];
		System.arraycopy(oldItems, 0, this.items, 0, this.size);
	}
}
