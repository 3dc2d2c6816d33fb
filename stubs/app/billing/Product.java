// Stand-in for Play Billing's ProductDetails as LoadedResult holds it.
package app.billing;

public final class Product {
    public final String productId;

    public Product(String productId) {
        this.productId = productId;
    }
}
