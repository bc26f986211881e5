package com.miderel.wowchat.Discounts;

/**
 * Plain holder for one deal.
 */
public class Discount_Model {

    /*
        Fields of a deal returned by the discount api.

        price
            Discounted price of product

        value
            Original price of product

        discount_percentage
            Expressed as a fraction, 0.1 = 10%

        image_url
            Built from the deal id

        merchant_id, merchant_name, merchant_address
            Taken from the deal's "merchant" object

     */


    public String id,title,url;
    /**
     * Kept as the strings the API returned. The adapter adds the "$" prefix when showing price and
     * value.
     */
    public String price,value,discount_amount,discount_percentage;
    public String provider_name,category_name;
    public String image_url;
    public String merchant_id,merchant_name,merchant_address;


}
