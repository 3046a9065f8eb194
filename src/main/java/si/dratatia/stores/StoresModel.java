package si.dratatia.stores;

/**
 * Stores model.
 */
public class StoresModel
{
    private final Store[] stores;

    public StoresModel()
    {
        this( new Store[0] );
    }

    /**
     * Creates a new stores model.
     * 
     * @param stores The list of stores. Cannot be null.
     */
    public StoresModel( Store[] stores )
    {
        this.stores = stores;
    }

    /**
     * Returns the stores. The returned array must <em>not</em> be modified.
     */
    public Store[] getStores()
    {
        return stores;
    }
}
