public final class ObjectList {
    public Object[] items;
    public int size;
    public int growth;
    
	public ObjectList (int capacity, int gr){
		this.items = new Object[capacity];
		this.growth = gr;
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
		int check = this.size - i - 1;
		if (check > 0)
			System.arraycopy(this.items, i + 1, this.items, i, check);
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
	
	private void ensureCapacity (int i){
		int oL = this.items.length;
		int nS = oL;
		Object[] oA = this.items;
		if (this.growth > 0)
			nS += this.growth;
		else nS <<= 1;
		if (nS < i)
			nS = i;
		this.items = new Object[nS];
		System.arraycopy(oA, 0, this.items, 0, this.size);
	}
}
