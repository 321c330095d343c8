package c.e.a.errors;

/** Stand-in for the in-app billing helper's purchase record: the SKU bought. */
public class Purchase {
    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
