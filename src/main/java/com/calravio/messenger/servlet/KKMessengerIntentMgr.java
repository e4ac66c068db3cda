package com.calravio.messenger.servlet;

import com.calravio.app.KKException;
import com.calravio.app.ProductSearch;
import com.calravio.appif.DataDescriptorIf;
import com.calravio.appif.FetchProductOptionsIf;
import com.calravio.appif.ProductIf;
import com.calravio.appif.ProductSearchIf;
import com.calravio.appif.ProductsIf;
import com.calravio.appif.SuggestedSearchItemIf;
import com.calravio.messenger.om.Intent;
import com.calravio.messenger.om.Postback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provides methods for managing the incoming intent object.
 */
public class KKMessengerIntentMgr extends KKMessengerWorker {

    private static final long serialVersionUID = 1L;

    /**
     * Static fields bind by declaring class, so methods here log under this class's name even when
     * they run in a subclass.
     */
    protected static Log log = LogFactory.getLog(KKMessengerIntentMgr.class);

    /**
     * Constructor
     * 
     * @throws KKException
     */
    public KKMessengerIntentMgr() throws KKException {
        super();
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    /**
     * @param senderId
     * @param intent
     * @param searchTerms
     * @throws Exception
     */
    protected void manageAIIntent(String senderId, Intent intent, String searchTerms)
            throws Exception {

        log.debug("Called manageAIRequest()");

        // A null intent gets no reply at all.
        if (intent == null) {
            return;
        }

        // Known intents are handled directly; others are answered with an "intent.<value>" message
        // if one is defined
        if (intent.getValue() != null && intent.getValue().equalsIgnoreCase("sale")) {
            manageSaleIntent(senderId, searchTerms);
        } else if (intent.getValue() != null && intent.getValue().equalsIgnoreCase("categories")) {
            manageCategoriesIntent(senderId);
        } else if (intent.getValue() != null && intent.getValue().equalsIgnoreCase("latest")) {
            manageLatestIntent(senderId, searchTerms);
        } else if (intent.getValue() != null && intent.getValue().equalsIgnoreCase("search")) {
            // A search with zero hits gets an explicit no-products reply.
            int searchResults = manageAISearch(senderId, searchTerms);
            if (searchResults == 0) {
                sendNoProdsFoundMessage(senderId, searchTerms);
            }
        } else if (getMsgWithDefault("intent." + intent.getValue(), "@").equals("@")) {
            log.warn("Received and ignoring an unknown intent : " + intent.getValue());
        } else {
            String sendJson = getTextSendMsg(senderId, getMsg("intent." + intent.getValue()));
            postData(sendJson);
            return;
        }

    }

    /**
     * Send a category list back to messenger
     * 
     * @param senderId
     * @throws Exception
     */
    protected void manageCategoriesIntent(String senderId) throws Exception {
        log.debug("Called manageCategoriesIntent()");

        // With no categories available the user gets no reply.
        if (categories == null || categories.length == 0) {
            return;
        }

        String sendJson = getQuickReplySendMsgForCategories(senderId, getMsg("we.sell"),
                categories, Postback.SELECT_CATEGORIES);
        postData(sendJson);

    }

    /**
     * Look for the specials for the passed in searchTerms.
     * <p>
     * If nothing is found send a message saying no products are found.
     * 
     * @param senderId
     * @param searchTerms
     * @throws Exception
     */
    protected void manageSaleIntent(String senderId, String searchTerms) throws Exception {
        log.debug("Called manageSaleIntent()");

        // Without search terms every special is sent instead.
        if (searchTerms == null || searchTerms.length() == 0) {
            sendAllSpecials(senderId);
            return;
        }

        List<SuggestedSearchItemIf> ssResults = getSuggestedSearch(senderId, searchTerms);

        List<Integer> catIdList = new ArrayList<Integer>();

        if (ssResults != null && ssResults.size() > 0) {
            Iterator<SuggestedSearchItemIf> iterator = ssResults.iterator();
            while (iterator.hasNext()) {
                SuggestedSearchItemIf ss = iterator.next();
                // Only suggestions with a positive category ID are kept. Duplicates are kept too,
                // so one category can be queried twice.
                if (ss.getCategoryId() > 0) {
                    catIdList.add(ss.getCategoryId());
                }
            }

            if (catIdList.size() > 0) {
                Iterator<Integer> iterator1 = catIdList.iterator();
                // Obtain the specials for each required category
                while (iterator1.hasNext()) {
                    Integer catId = iterator1.next();
                    ProductsIf products = eng.getSpecialsPerCategory(null, getDataDescriptor(),
                            catId, true, languageId);
                    // If something was found we send it back to messenger
                    if (products != null && products.getProductArray() != null
                            && products.getProductArray().length > 0) {
                        String sendJson = getGenericTemplateSendMsg(senderId, products
                                .getProductArray());
                        postData(sendJson);
                        return;
                    }
                }
            }
        }

        // Nothing was found so just display all specials
        String sendJson = getTextSendMsg(senderId, getMsg("no.requested.products.found.on.sale"));
        // Reached when no suggestion had a category or none had specials. The user gets a notice
        // and then the full specials list, as two posts in that order.
        postData(sendJson);
        sendAllSpecials(senderId);
    }

    /**
     * Send all special products
     * 
     * @param senderId
     * @throws Exception
     */
    protected void sendAllSpecials(String senderId) throws Exception {
        log.debug("Called sendAllSpecials()");

        ProductsIf products = eng.getAllSpecials(null, getDataDescriptor(), languageId);

        ProductIf[] prods = products.getProductArray();

        // A missing or empty array gets a text notice instead, so this method always posts exactly
        // one reply.
        if (prods != null && prods.length > 0) {
            String sendJson = getGenericTemplateSendMsg(senderId, prods);
            postData(sendJson);
        } else {
            String sendJson = getTextSendMsg(senderId, getMsg("no.products.found.on.sale"));
            postData(sendJson);
        }
    }

    /**
     * Look for the latest products for the passed in searchTerms or send all products if no search
     * terms were found to be relevant.
     * <p>
     * If nothing is found send a message saying no products are found.
     * 
     * @param senderId
     * @param searchTerms
     * @throws Exception
     */
    protected void manageLatestIntent(String senderId, String searchTerms) throws Exception {
        log.debug("Called manageLatestIntent()");

        int prodsSent = 0;

        // With no search terms, -1 asks for the latest products across the whole catalogue.
        if (searchTerms == null || searchTerms.length() == 0) {
            prodsSent = sendLatestProductList(senderId, -1);
            if (prodsSent == 0) {
                String sendJson = getTextSendMsg(senderId, getMsg("no.products.found"));
                postData(sendJson);
            }
            return;
        }

        List<SuggestedSearchItemIf> ssResults = getSuggestedSearch(senderId, searchTerms);

        List<Integer> catIdList = new ArrayList<Integer>();

        if (ssResults != null && ssResults.size() > 0) {
            Iterator<SuggestedSearchItemIf> iterator = ssResults.iterator();
            while (iterator.hasNext()) {
                SuggestedSearchItemIf ss = iterator.next();
                if (ss.getCategoryId() > 0) {
                    catIdList.add(ss.getCategoryId());
                }
            }

            if (catIdList.size() > 0) {
                Iterator<Integer> iterator1 = catIdList.iterator();
                // Obtain the latest for each required category
                while (iterator1.hasNext()) {
                    Integer catId = iterator1.next();
                    // sendLatestProductList posts by itself whenever it finds anything, so a
                    // positive count only has to stop the loop.
                    prodsSent = sendLatestProductList(senderId, catId);
                    // If something was found we send it back to messenger
                    if (prodsSent > 0) {
                        return;
                    }
                }
            }
        }

        // Nothing was found yet so just display latest
        prodsSent = sendLatestProductList(senderId, -1);
        if (prodsSent == 0) {
            String sendJson = getTextSendMsg(senderId, getMsg("no.products.found"));
            postData(sendJson);
        }
    }

    /**
     * Send the latest products across the entire catalog or just for a specific category
     * 
     * @param senderId
     * @param categoryId
     *            if -1 then sends across whole catalog
     * @return number of products sent
     * @throws Exception
     */
    protected int sendLatestProductList(String senderId, int categoryId) throws Exception {
        log.debug("Called sendLatest()");

        ProductSearchIf ps = new ProductSearch();

        // Specify a category to filter on
        if (categoryId > 0) {
            ps.setSearchInSubCats(true);
            ps.setCategoryId(categoryId);
        }

        FetchProductOptionsIf fpo = getFetchProductOptions();

        DataDescriptorIf dd = getDataDescriptor();
        // Newest products come first, so the posted list is the latest additions.
        dd.setOrderBy("ORDER_BY_DATE_ADDED_DESCENDING");

        // The guard skips building the debug strings when debug logging is off.
        if (log.isDebugEnabled()) {
            log.debug("Calling searchForProductsWithOptions()");
            log.debug("languageId = " + languageId);
            log.debug(dd);
            log.debug(ps);
            log.debug(fpo);
        }

        // Search for the products, newest first
        ProductsIf products = eng.searchForProductsWithOptions(null, dd, ps, languageId, fpo);
        ProductIf[] prods = products.getProductArray();

        if (prods != null && prods.length > 0) {
            String sendJson = getGenericTemplateSendMsg(senderId, prods);
            postData(sendJson);
            // Returns how many products were posted; callers treat 0 as nothing found.
            return prods.length;
        }
        return 0;
    }
}
