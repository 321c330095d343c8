package c.e.a.errors;

/** Stand-in for the in-app billing helper's item details: the stand-in store knows each item only by its SKU. */
public class SkuDetails {
    private final String sku;

    public SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return sku;
    }
}
