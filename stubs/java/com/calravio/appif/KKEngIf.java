/*
 * Stand-in for the e-commerce engine, which is not served by any registry: only what the
 * Messenger servlet calls.
 */
package com.calravio.appif;

import com.calravio.app.KKException;
import com.calravio.app.SuggestedSearchOptions;

/**
 * The e-commerce engine
 */
public interface KKEngIf {

    /**
     * @return the product, or null when there is none with that id
     */
    ProductIf getProduct(String sessionId, int productId, int languageId) throws KKException;

    /**
     * @return the products with those ids; dataDesc may be null
     */
    ProductIf[] getProductsFromIdsWithOptions(String sessionId, DataDescriptorIf dataDesc,
            int[] productIds, int languageId, FetchProductOptionsIf options) throws KKException;

    /**
     * @return the products matching the search, never null
     */
    ProductsIf searchForProductsWithOptions(String sessionId, DataDescriptorIf dataDesc,
            ProductSearchIf prodSearch, int languageId, FetchProductOptionsIf options)
            throws KKException;

    /**
     * @return the products of the category with a special price, never null
     */
    ProductsIf getSpecialsPerCategory(String sessionId, DataDescriptorIf dataDesc, int categoryId,
            boolean searchInSubCats, int languageId) throws KKException;

    /**
     * @return the products with a special price, never null
     */
    ProductsIf getAllSpecials(String sessionId, DataDescriptorIf dataDesc, int languageId)
            throws KKException;

    /**
     * @return the categories, manufacturers and products whose name holds the search text
     */
    SuggestedSearchItemIf[] getSuggestedSearchItems(String sessionId,
            SuggestedSearchOptions options) throws KKException;

    /**
     * @return the configuration value, or def when it is not set
     */
    boolean getConfigurationValueAsBool(String key, boolean def) throws KKException;

    /**
     * @return the top level categories, each with its children
     */
    CategoryIf[] getCategoryTree(int languageId) throws KKException;
}
