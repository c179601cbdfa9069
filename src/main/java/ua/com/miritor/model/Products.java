/*
 * Mutable bean for one catalogue product, with one field per column, filled either through the
 * setters or all at once through the full constructor. The no-argument constructor leaves the
 * strings null and the numbers 0. Price is a float; quantity and id are ints.
 */
package ua.com.miritor.model;

/**
 * One catalogue product, as DataBase reads it; the price is already multiplied by the currency.
 */
public class Products {

    /**
     * catKeyword has no setter, so only the full constructor fills it.
     */
    private String model, manufacturer, sku, quality, category, chip, code, tech, image, keyword, catKeyword;
    private float price;
    private int quantity, id;

    public Products() {
    }

    /**
     * The arguments do not follow field order: price sits between tech and image, and quantity and
     * id come last. Eleven String parameters in a row still compile when two of them are swapped,
     * so callers must match this order exactly.
     */
    public Products(String model, String manufacturer, String sku, String quality, String category, String chip,
                    String code, String tech, float price, String image, String keyword, String catKeyword,
                    int quantity, int id) {
        this.model = model;
        this.manufacturer = manufacturer;
        this.sku = sku;
        this.quality = quality;
        this.category = category;
        this.chip = chip;
        this.code = code;
        this.tech = tech;
        // Stored as passed; no conversion happens here.
        this.price = price;
        this.image = image;
        this.keyword = keyword;
        this.catKeyword = catKeyword;
        this.quantity = quantity;
        this.id = id;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = manufacturer;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getChip() {
        return chip;
    }

    public void setChip(String chip) {
        this.chip = chip;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTech() {
        return tech;
    }

    public void setTech(String tech) {
        this.tech = tech;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getCatKeyword() {
        return catKeyword;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setId(int id) {
        this.id = id;
    }
}
