/*
 * Sells a fixed set of in-game purchases through a single shared instance. purchase picks a row of
 * product text fields and the matching price and passes them to the canvas's platform dialog,
 * whose answer it returns.
 */
package unnamed;

public final class PaymentManager {

    private static PaymentManager instance;
    /**
     * Indexed by product index. Only indices 3, 4, 9, 10 and 11 have rows with fields to read.
     */
    public String[][] products = new String[][]{
        new String[0],
        new String[0],
        new String[0],
        {"正版验证,仅需2元。", "76", "161", "01", "01"},
        {"战斗复活，仅需2元。", "76", "161", "02", "01"},
        new String[0],
        new String[0],
        new String[0],
        new String[0],
        {"获得30000金，仅需4元。", "76", "161", "03", "01"},
        {"连升5级 ，仅需2元。", "76", "161", "04", "01"},
        {"连升5级 ，仅需2元。", "76", "161", "04", "01"}
    };
    /**
     * Parallel to products. For example, index 9 costs 40.
     */
    public int[] prices = new int[]{0, 0, 0, 20, 20, 0, 0, 0, 0, 40, 20, 20};

    private PaymentManager() {
        instance = this;
    }

    public static PaymentManager getInstance(MainCanvas gameCanvas) {
        if (instance == null) {
            instance = new PaymentManager();
        }
        return instance;
    }

    /**
     * Index 11 uses row 10, price 20, and passes 10 as the id. Every other index is used
     * unchanged.
     */
    public final boolean purchase(int productIndex) {
        int productId;
        // entry 11 is charged as entry 10
        if (productIndex == 11)
        {
            productId = 10;
        } else {
            productId = productIndex;
        }

        return BaseScreen.canvas.showPlatformDialog(products[productId][0], products[productId][1],
                products[productId][2], products[productId][3], products[productId][4],
                prices[productId],
                productId);
    }
}
