/*
 * Holds a fixed array of products; the no-argument constructor starts it empty.
 */
package si.dratatia.hitonweb;

public class ProductModel {

    private final Product[] products;


    public ProductModel () {
        this(new Product[0]);
    }


    public ProductModel (Product[] products) {
        this.products = products;
    }


}
