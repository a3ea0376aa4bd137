/*
 * Price option for a duration: an hour count and a price, both kept as strings exactly as set,
 * with no parsing or validation.
 */
package se.cytatia.bim.domain.model;

public class Period {
    private String numberOfHours;
    private String price;


    public void setNumberOfHours(String numberOfHours) {
        this.numberOfHours = numberOfHours;
    }
    public String getNumberOfHours() {
        return numberOfHours;
    }
    public void setPrice(String price) {
        this.price = price;
    }
    public String getPrice() {
        return price;
    }
}
