/*
 * Stand-in for the e-commerce engine, which is not served by any registry: only what the
 * Messenger servlet calls. It reads its catalog from stubs/catalog.json, below the folder that the
 * program is started in, and really filters, orders and limits it.
 */
package com.calravio.app;

import com.calravio.appif.CategoryIf;
import com.calravio.appif.DataDescriptorIf;
import com.calravio.appif.FetchProductOptionsIf;
import com.calravio.appif.KKEngIf;
import com.calravio.appif.ProductIf;
import com.calravio.appif.ProductSearchIf;
import com.calravio.appif.ProductsIf;
import com.calravio.appif.SuggestedSearchItemIf;
import com.google.gson.Gson;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The e-commerce engine, on a catalog read from a JSON file
 */
public class KKEng implements KKEngIf {

    /** The catalog file, relative to the folder that the program is started in */
    public static final String CATALOG_FILE = "stubs/catalog.json";

    /** The JSON of the catalog file */
    static class Catalog {
        Map<String, String> config;

        Category[] categories;

        Manufacturer[] manufacturers;

        Product[] products;
    }

    /** A manufacturer of the catalog */
    static class Manufacturer {
        int id;

        String name;
    }

    private final Catalog catalog;

    /** Every category of the tree, by id */
    private final Map<Integer, Category> categoryMap = new HashMap<Integer, Category>();

    /**
     * Reads the catalog
     * 
     * @throws Exception
     */
    public KKEng() throws Exception {
        try (Reader reader = Files.newBufferedReader(Paths.get(CATALOG_FILE), StandardCharsets.UTF_8)) {
            catalog = new Gson().fromJson(reader, Catalog.class);
        }
        addToCategoryMap(catalog.categories);
    }

    private void addToCategoryMap(Category[] cats) {
        if (cats != null) {
            for (Category cat : cats) {
                categoryMap.put(cat.id, cat);
                addToCategoryMap(cat.children);
            }
        }
    }

    /** Adds the id of the category and, when asked, the ids of all its subcategories */
    private void addCategoryIds(Category cat, boolean searchInSubCats, List<Integer> ids) {
        ids.add(cat.id);
        if (searchInSubCats && cat.children != null) {
            for (Category child : cat.children) {
                addCategoryIds(child, true, ids);
            }
        }
    }

    private List<Integer> getCategoryIds(int categoryId, boolean searchInSubCats) {
        List<Integer> ids = new ArrayList<Integer>();
        if (categoryMap.get(categoryId) != null) {
            addCategoryIds(categoryMap.get(categoryId), searchInSubCats, ids);
        }
        return ids;
    }

    /** The products that match, in catalog order, up to the limit of dataDesc */
    private ProductsIf getProducts(DataDescriptorIf dataDesc, Predicate<Product> match) {
        List<Product> found = new ArrayList<Product>();
        for (Product prod : catalog.products) {
            if (match.test(prod)) {
                found.add(prod);
            }
        }
        if (dataDesc != null && "ORDER_BY_DATE_ADDED_DESCENDING".equals(dataDesc.getOrderBy())) {
            found.sort(Comparator.comparing((Product prod) -> prod.dateAdded).reversed());
        }
        int limit = (dataDesc == null) ? found.size() : Math.min(dataDesc.getLimit(), found.size());
        return new Products(found.subList(0, limit).toArray(new ProductIf[0]));
    }

    private static boolean contains(String str, String text) {
        return str != null && str.toLowerCase().contains(text);
    }

    public ProductIf getProduct(String sessionId, int productId, int languageId) {
        ProductIf[] prods = getProducts(null, prod -> prod.id == productId).getProductArray();
        return (prods.length == 0) ? null : prods[0];
    }

    public ProductIf[] getProductsFromIdsWithOptions(String sessionId, DataDescriptorIf dataDesc,
            int[] productIds, int languageId, FetchProductOptionsIf options) {
        List<ProductIf> prods = new ArrayList<ProductIf>();
        for (int productId : productIds) {
            ProductIf prod = getProduct(sessionId, productId, languageId);
            if (prod != null && (dataDesc == null || prods.size() < dataDesc.getLimit())) {
                prods.add(prod);
            }
        }
        return prods.toArray(new ProductIf[0]);
    }

    public ProductsIf searchForProductsWithOptions(String sessionId, DataDescriptorIf dataDesc,
            ProductSearchIf ps, int languageId, FetchProductOptionsIf options) {
        List<Integer> catIds = getCategoryIds(ps.getCategoryId(), ps.isSearchInSubCats());
        String text = (ps.getSearchText() == null) ? null : ps.getSearchText().toLowerCase();
        return getProducts(dataDesc, prod -> (ps.getCategoryId() < 0 || catIds.contains(prod.categoryId))
                && (ps.getManufacturerId() < 0 || prod.manufacturerId == ps.getManufacturerId())
                && (text == null || contains(prod.name, text)
                        || (ps.getWhereToSearch() == -99 && contains(prod.description, text))));
    }

    public ProductsIf getSpecialsPerCategory(String sessionId, DataDescriptorIf dataDesc,
            int categoryId, boolean searchInSubCats, int languageId) {
        List<Integer> catIds = getCategoryIds(categoryId, searchInSubCats);
        return getProducts(dataDesc, prod -> prod.specialPrice != null && catIds.contains(prod.categoryId));
    }

    public ProductsIf getAllSpecials(String sessionId, DataDescriptorIf dataDesc, int languageId) {
        return getProducts(dataDesc, prod -> prod.specialPrice != null);
    }

    public SuggestedSearchItemIf[] getSuggestedSearchItems(String sessionId,
            SuggestedSearchOptions options) {
        String text = options.getSearchText().toLowerCase();
        List<SuggestedSearchItemIf> items = new ArrayList<SuggestedSearchItemIf>();
        for (Category cat : categoryMap.values()) {
            if (contains(cat.name, text)) {
                items.add(new SuggestedSearchItem(-1, cat.id, -1, cat.name));
            }
        }
        for (Manufacturer manu : catalog.manufacturers) {
            if (contains(manu.name, text)) {
                items.add(new SuggestedSearchItem(-1, -1, manu.id, manu.name));
            }
        }
        for (Product prod : catalog.products) {
            if (contains(prod.name, text)) {
                items.add(new SuggestedSearchItem(prod.id, -1, -1, prod.name));
            }
        }
        return items.subList(0, Math.min(options.getLimit(), items.size())).toArray(
                new SuggestedSearchItemIf[0]);
    }

    public boolean getConfigurationValueAsBool(String key, boolean def) {
        String value = catalog.config.get(key);
        return (value == null) ? def : Boolean.parseBoolean(value);
    }

    public CategoryIf[] getCategoryTree(int languageId) {
        return catalog.categories;
    }
}
