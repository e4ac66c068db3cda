/*
 * Turns chat user actions into store engine calls and outgoing messages. Typed text is searched
 * first through suggested search and then through a plain product search, and the hits go back as
 * quick-reply buttons or a product template. Tapping a button returns an encoded postback, which
 * the handlers here read for product, manufacturer and category ids so they can fetch products or
 * walk a category tree. Buying a product with options takes a chain of quick-reply rounds, one
 * option per round, where each postback carries every value chosen so far until none is left and a
 * checkout button is sent. All calls go through the engine, settings and message helpers inherited
 * from the base class, and each handler posts its own reply rather than returning it.
 */
package com.calravio.messenger.servlet;

import com.calravio.app.Basket;
import com.calravio.app.KKException;
import com.calravio.app.Option;
import com.calravio.app.ProductSearch;
import com.calravio.app.SuggestedSearchOptions;
import com.calravio.appif.BasketIf;
import com.calravio.appif.CategoryIf;
import com.calravio.appif.DataDescriptorIf;
import com.calravio.appif.FetchProductOptionsIf;
import com.calravio.appif.OptionIf;
import com.calravio.appif.ProductIf;
import com.calravio.appif.ProductSearchIf;
import com.calravio.appif.ProductsIf;
import com.calravio.appif.SuggestedSearchItemIf;
import com.calravio.messenger.om.Postback;
import com.calravio.messenger.om.ProductOption;
import com.calravio.messenger.om.QuickReply;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Main CalraVio middleware class used by the Facebook Messenger bot.
 */
public class KKMessengerWorker extends KKMessengerBase {

    private static final long serialVersionUID = 1L;
    protected static Log log = LogFactory.getLog(KKMessengerWorker.class);

    public KKMessengerWorker() throws KKException {
    }

    /**
     * Initialises the servlet from the supplied config object
     * 
     * @param config
     * @throws ServletException
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        // Only the base class initialisation runs; no state of its own is set up here.
        super.init(config);
    }

    /**
     * User selected an item in the Quick Reply pane (Pick an Option)
     * 
     * @param senderId
     * @param postback
     */
    protected void optionSelected(final String senderId, Postback postback) throws Exception {

        log.debug("Called optionSelected");

        // A missing product, or one with no options, ends the handler with a warning and no
        // message to the user.
        ProductIf prod = eng.getProduct(null, postback.getId(), -1);
        if (prod == null || prod.getOpts() == null || prod.getOpts().length == 0) {
            log.warn("optionSelected called for product with id = " + postback.getId()
                    + " which doesn't exist or has no options");
            return;
        }

        /*
         * Add to the options, if there are more to add
         */
        if (postback.getOptionList() == null || postback.getOptionList().size() == 0) {
            // An empty list leaves no chosen option to build on, so nothing is sent.
            log.warn("optionSelected called for postback without an option list");
            return;
        }

        // Collects the option ids already chosen. Only the keys are used, as a set, and the value
        // just repeats the id, so a duplicate id in the postback collapses to one key.
        HashMap<Integer, Integer> optIdMap = new HashMap<Integer, Integer>();
        Iterator<ProductOption> iterator = postback.getOptionList().iterator();
        while (iterator.hasNext()) {
            ProductOption po = iterator.next();
            optIdMap.put(po.getOptionId(), po.getOptionId());
        }

        // Product options are read as entries that each hold an option id plus one of its values,
        // so several entries share an id. Every entry whose option id is not yet chosen is kept:
        // with Size (id 1: S, M) and Colour (id 2: Red, Blue) and Size already chosen, only the
        // Red and Blue entries remain.
        List<OptionIf> optionList = new ArrayList<OptionIf>();
        for (int i = 0; i < prod.getOpts().length; i++) {
            OptionIf opt = prod.getOpts()[i];
            if (optIdMap.get(opt.getId()) == null) {
                optionList.add(opt);
            }
        }

        // While some option is still unanswered, this round asks only about the option of the
        // first remaining entry, and the entries sharing its id become the buttons.
        if (optionList.size() > 0) {
            List<QuickReply> qrList = new ArrayList<QuickReply>();
            int optId = optionList.get(0).getId();
            String optionName = optionList.get(0).getName();

            Iterator<OptionIf> iterator1 = optionList.iterator();
            while (iterator1.hasNext()) {
                OptionIf opt = iterator1.next();
                if (opt.getId() == optId) {
                    QuickReply qr = new QuickReply();
                    qr.setContentType("text");
                    qr.setTitle(opt.getValue());
                    // Each button's payload is a clone of the incoming postback with this entry's
                    // id and value id appended. After picking Red the payload holds the pairs (1,
                    // M) and (2, Red), so the next call finds no unanswered option and goes to
                    // checkout.
                    Postback pb = postback.clone();
                    ProductOption po = new ProductOption(opt.getId(), opt.getValueId());
                    pb.getOptionList().add(po);
                    qr.setPayload(encodePostback(pb));
                    qrList.add(qr);
                }
            }
            // The message text comes from the pick.a key, filled with the option's name.
            String sendJson = getQuickReplySendMsg(senderId, getMsg("pick.a", optionName), qrList);
            postData(sendJson);

        } else {
            // End of options reached so show buy now
            BasketIf b = new Basket();
            // Every option now has a chosen value, so the postback pairs become the basket's
            // options in the order they were picked, with a quantity of one, and the user gets a
            // checkout button instead of another question.
            b.setQuantity(1);
            OptionIf[] optArray = new OptionIf[postback.getOptionList().size()];
            int i = 0;
            iterator = postback.getOptionList().iterator();
            while (iterator.hasNext()) {
                ProductOption po = iterator.next();
                OptionIf opt = new Option();
                opt.setId(po.getOptionId());
                opt.setValueId(po.getOptionValueId());
                optArray[i] = opt;
                i++;
            }
            b.setOpts(optArray);
            b.setProductId(postback.getId());
            String sendJson = getCheckoutButtonSendMsg(senderId, b);
            postData(sendJson);
        }
    }

    /**
     * User selected an item in a generic template or selected buy
     * 
     * @param senderId
     * @param prodId
     */
    protected void buy(final String senderId, int prodId) throws Exception {

        if (log.isDebugEnabled()) {
            log.debug("Called Buy for sender = " + senderId + " and productId = " + prodId);
        }

        // An unknown product id ends the call silently apart from a debug log.
        ProductIf prod = eng.getProduct(null, prodId, -1);
        if (prod == null) {
            if (log.isDebugEnabled()) {
                log.debug("No product found for product id = " + prodId);
            }
            return;
        }

        // Without options the product goes straight to the checkout button. Otherwise the user is
        // first asked to pick a value of the first option.
        if (prod.getOpts() != null && prod.getOpts().length > 0) {
            // Starts the option chain. The buttons are the entries sharing the first entry's
            // option id, and each carries a fresh SELECT_OPTION postback whose list holds only
            // that one pair, which optionSelected then extends round by round.
            List<QuickReply> qrList = new ArrayList<QuickReply>();
            int optId = prod.getOpts()[0].getId();
            String optionName = prod.getOpts()[0].getName();

            for (int i = 0; i < prod.getOpts().length; i++) {
                OptionIf opt = prod.getOpts()[i];
                if (opt.getId() == optId) {
                    QuickReply qr = new QuickReply();
                    qr.setContentType("text");
                    qr.setTitle(opt.getValue());
                    Postback pb = new Postback();
                    pb.setAction(Postback.SELECT_OPTION);
                    pb.setId(prod.getId());
                    List<ProductOption> optionList = new ArrayList<ProductOption>();
                    pb.setOptionList(optionList);
                    ProductOption po = new ProductOption(opt.getId(), opt.getValueId());
                    optionList.add(po);
                    qr.setPayload(encodePostback(pb));
                    qrList.add(qr);
                }
            }

            String sendJson = getQuickReplySendMsg(senderId, getMsg("pick.a", optionName), qrList);
            postData(sendJson);
        } else {
            // Without options the basket holds just the product id, quantity one and null options.
            BasketIf b = new Basket();
            b.setQuantity(1);
            b.setOpts(null);
            b.setProductId(prodId);
            String sendJson = getCheckoutButtonSendMsg(senderId, b);
            postData(sendJson);
        }
    }

    /**
     * Perform a suggested search or a product search
     * 
     * @param senderId
     * @param searchText
     * @return Returns the number of results.
     * @throws Exception
     */
    protected int startSearchProcess(String senderId, String searchText) throws Exception {

        // Suggested search wins whenever it yields anything, and the product search runs only when
        // it reports zero. Each search posts its own reply, so at most one message is sent, and a
        // zero result means nothing was posted.
        int ssResults = suggestedSearch(senderId, searchText);
        if (ssResults > 0) {
            return ssResults;
        }

        int searchResults = productSearch(senderId, searchText);
        if (searchResults > 0) {
            return searchResults;
        }

        return 0;
    }

    /**
     * Perform the suggested search
     * 
     * @param senderId
     * @param searchText
     * @return the number of suggested search items found
     * @throws Exception
     */
    protected int suggestedSearch(String senderId, String searchText) throws Exception {

        // Suggested search runs only when the USE_SOLR_SEARCH setting is true, which defaults to
        // false; otherwise it reports zero so the caller falls back to product search.
        if (!eng.getConfigurationValueAsBool("USE_SOLR_SEARCH", false)) {
            log.warn("Enable SOLR to provide higher quality search results.");
            return 0;
        }

        List<SuggestedSearchItemIf> ssList = this.getSuggestedSearch(senderId, searchText);

        if (ssList == null || ssList.size() <= 0) {
            return 0;
        }

        List<QuickReply> qrList = new ArrayList<QuickReply>();
        int count = 0;
        Iterator<SuggestedSearchItemIf> iterator = ssList.iterator();
        // count++ is tested once per item, after hasNext, so at most maxQuickReplyButtons buttons
        // are built. With a limit of 3 and 5 items, items 1 to 3 become buttons and the test fails
        // when count reaches 3.
        while (iterator.hasNext() && count++ < maxQuickReplyButtons) {
            SuggestedSearchItemIf ss = iterator.next();
            QuickReply qr = new QuickReply();
            qr.setContentType("text");
            qr.setTitle(processTermResult(ss.getRawText()));
            Postback pb = new Postback();
            // The payload holds the item's product, manufacturer and category ids, which
            // searchSelection later reads to choose between a direct product fetch and a filtered
            // search.
            pb.setAction(Postback.SELECT_PRODUCTS);
            pb.setId(ss.getProductId());
            pb.setId1(ss.getManufacturerId());
            pb.setId2(ss.getCategoryId());
            qr.setPayload(encodePostback(pb));
            qrList.add(qr);
            if (log.isDebugEnabled()) {
                log.debug("Postback\n" + pb.toString());
            }
        }

        String sendJson = getQuickReplySendMsg(senderId, getMsg("pick.search.result"), qrList);
        postData(sendJson);

        // The returned count is the size of the whole list, which can exceed the number of buttons
        // sent.
        return ssList.size();
    }

    /**
     * Gets a list of suggested search elements
     * 
     * @param senderId
     * @param searchText
     * @return the suggested search items, or null if there is no search text
     */
    protected List<SuggestedSearchItemIf> getSuggestedSearch(String senderId, String searchText) throws Exception {

        // Null or empty text gives null, which suggestedSearch treats as no results.
        if (searchText == null || searchText.length() == 0) {
            return null;
        }

        // The limit matches the button cap and the text is lower-cased. The same options object is
        // reused for the per-word searches below, with only the search text changed.
        SuggestedSearchOptions options = new SuggestedSearchOptions();
        options.setLanguageCode(languageCode);
        options.setLimit(maxQuickReplyButtons);
        options.setSearchText(searchText.toLowerCase());
        options.setReturnRawText(true);
        options.setReturnRichText(false);
        options.setCatalogId(catalogId);
        if (log.isDebugEnabled()) {
            log.debug("Suggested search with " + options.getSearchText());
        }

        SuggestedSearchItemIf[] ssArray = eng.getSuggestedSearchItems(null, options);
        List<SuggestedSearchItemIf> ssList = null;
        List<SuggestedSearchItemIf> ssListTmp = null;
        if (ssArray == null || ssArray.length == 0) {
            // See if we can match more than one item in the search text
            String[] splitArray = searchText.trim().split("\\s+");
            // A single word with no hits gives null. With several words, each word longer than two
            // characters is searched on its own.
            if (splitArray.length > 1) {
                // The typed words longer than two characters, lower-cased, form the lookup set
                // used to score each result's raw text.
                HashMap<String, String> termMap = new HashMap<String, String>();
                for (int i = 0; i < splitArray.length; i++) {
                    String searchString = splitArray[i];
                    if (searchString.length() > 2) {
                        termMap.put(searchString.toLowerCase(), searchString);
                    }
                }
                ssListTmp = new ArrayList<SuggestedSearchItemIf>();
                ssList = new ArrayList<SuggestedSearchItemIf>();
                // Records the raw texts already kept, so a suggestion found through two typed
                // words is listed once.
                HashMap<String, String> ssListAddedMap = new HashMap<String, String>();
                for (int i = 0; i < splitArray.length; i++) {
                    String searchString = splitArray[i];
                    if (searchString.length() > 2) {
                        options.setSearchText(searchString.toLowerCase());
                        if (log.isDebugEnabled()) {
                            log.debug("Suggested search with " + options.getSearchText());
                        }

                        ssArray = eng.getSuggestedSearchItems(null, options);
                        if (ssArray != null && ssArray.length > 0) {
                            for (int j = 0; j < ssArray.length; j++) {
                                SuggestedSearchItemIf ss = ssArray[j];
                                if (ss.getRawText() != null && ss.getRawText().length() > 0) {
                                    // Every hit that has raw text goes to the fallback list,
                                    // duplicates included; only hits of several words can reach
                                    // the main list.
                                    ssListTmp.add(ss);
                                    String[] termSplitArray = ss.getRawText().trim().split("\\s+");
                                    if (termSplitArray.length > 1) {
                                        int foundCount = 0;
                                        for (int k = 0; k < termSplitArray.length; k++) {
                                            String term = termSplitArray[k];
                                            // The typed words are stored in lower case, as the
                                            // searches ran, so the match ignores case.
                                            if (termMap.get(term.toLowerCase()) != null) {
                                                foundCount++;
                                            }
                                        }
                                        // A hit is kept when at least two of its words are typed
                                        // words. Typing 'red leather boots' keeps 'red boots' with
                                        // two matches, but not 'red shoes' with one.
                                        if (foundCount > 1 && ssListAddedMap.get(ss.getRawText()) == null) {
                                            ssList.add(ss);
                                            ssListAddedMap.put(ss.getRawText(), ss.getRawText());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // If no hit matched two typed words, all per-word hits are returned instead, so
                // some suggestion still appears.
                if (ssList.size() == 0 && ssListTmp.size() > 0) {
                    ssList = ssListTmp;
                }
            }
        } else {
            // Arrays.asList gives a fixed-size list backed by the engine's array.
            ssList = Arrays.asList(ssArray);
        }
        return ssList;
    }

    /**
     * User selected an item in a Search Result Quick Reply pane
     * 
     * @param senderId
     * @param reqText
     * @param postback
     */
    protected void searchSelection(String senderId, String reqText, Postback postback) throws Exception {

        log.debug("Called searchSelection");

        ProductIf[] prods = null;

        FetchProductOptionsIf fpo = getFetchProductOptions();
        // A product id in the postback takes priority: that one product is fetched directly and
        // the manufacturer and category ids are ignored. An id of -1 or below counts as unset.
        if (postback.getId() > -1) {
            prods = eng.getProductsFromIdsWithOptions(null, null, new int[] { postback.getId() }, languageId, fpo);
        } else {
            boolean setId = false;
            ProductSearchIf ps = new ProductSearch();
            if (postback.getId1() > -1) {
                ps.setManufacturerId(postback.getId1());
                setId = true;
            }
            if (postback.getId2() > -1) {
                ps.setCategoryId(postback.getId2());
                setId = true;
            }
            // The request text becomes the search only when neither manufacturer nor category is
            // set, so a filter id replaces the text rather than narrowing it.
            if (!setId) {
                ps.setSearchText(reqText);
            }
            DataDescriptorIf dd = this.getDataDescriptor();
            if (log.isDebugEnabled()) {
                log.debug("Calling searchForProductsWithOptions()");
                log.debug("languageId = " + languageId);
                log.debug(dd);
                log.debug(ps);
                log.debug(fpo);
            }

            ProductsIf products = eng.searchForProductsWithOptions(null, dd, ps, languageId, fpo);
            prods = products.getProductArray();
        }

        // No products means no reply.
        if (prods != null && prods.length > 0) {
            String sendJson = getGenericTemplateSendMsg(senderId, prods);
            postData(sendJson);
        }
    }

    /**
     * User selected an item in a Category Quick Reply pane
     * 
     * @param senderId
     * @param postback
     */
    protected void categorySelection(String senderId, Postback postback) throws Exception {

        log.debug("Called categorySelection");

        // The category id travels in id2, the same slot suggested search fills, and is looked up
        // in the inherited categoryMap. An unknown id ends with a debug log only.
        CategoryIf chosenCat = this.categoryMap.get(postback.getId2());
        if (chosenCat == null) {
            log.debug("No category available for id = " + postback.getId2());
            return;
        }

        // A category with children is answered with a new pane of its subcategories, tagged
        // SELECT_CATEGORIES. A category without children gets a product search by its id instead.
        if (chosenCat.getChildren() != null && chosenCat.getChildren().length > 0) {
            String sendJson = getQuickReplySendMsgForCategories(senderId, getMsg("choose.subtype"),
                    chosenCat.getChildren(), Postback.SELECT_CATEGORIES);
            postData(sendJson);
        } else {
            FetchProductOptionsIf fpo = getFetchProductOptions();
            ProductSearchIf ps = new ProductSearch();
            ps.setCategoryId(postback.getId2());

            DataDescriptorIf dd = this.getDataDescriptor();
            if (log.isDebugEnabled()) {
                log.debug("Calling searchForProductsWithOptions()");
                log.debug("languageId = " + languageId);
                log.debug(dd);
                log.debug(ps);
                log.debug(fpo);
            }

            ProductsIf products = eng.searchForProductsWithOptions(null, dd, ps, languageId, fpo);
            ProductIf[] prods = products.getProductArray();

            // A leaf category with no products sends nothing.
            if (prods != null && prods.length > 0) {
                String sendJson = getGenericTemplateSendMsg(senderId, prods);
                postData(sendJson);
            }
        }
    }

    /**
     * Perform a product search
     * 
     * @param senderId
     * @param searchText
     * @return the number of products found
     */
    protected int productSearch(String senderId, String searchText) throws Exception {

        if (searchText == null || searchText.length() == 0) {
            return 0;
        }

        DataDescriptorIf dd = this.getDataDescriptor();
        ProductSearchIf ps = new ProductSearch();
        ps.setSearchText(searchText);
        ps.setWhereToSearch(-99);
        if (log.isDebugEnabled()) {
            log.debug("Product search with " + ps.getSearchText());
        }
        // The full text is tried first, and its individual words are tried only when it finds
        // nothing.
        ProductsIf prods = eng.searchForProductsWithOptions(null, dd, ps, languageId, getFetchProductOptions());
        if (prods == null || prods.getProductArray() == null || prods.getProductArray().length == 0) {
            // See if we can match individual words of the search text
            String[] splitArray = searchText.trim().split("\\s+");
            // Words of two characters or fewer are skipped, and the first word that finds products
            // ends the method. With 'big red kettle' and no full match, 'big' is searched, then
            // 'red', stopping at the first one with hits.
            if (splitArray.length > 1) {

                for (int i = 0; i < splitArray.length; i++) {
                    String searchString = splitArray[i];
                    if (searchString.length() > 2) {
                        ps.setSearchText(searchString);
                        if (log.isDebugEnabled()) {
                            log.debug("Product search with " + ps.getSearchText());
                        }
                        prods = eng.searchForProductsWithOptions(null, dd, ps, languageId, getFetchProductOptions());
                        if (prods != null && prods.getProductArray() != null && prods.getProductArray().length > 0) {

                            String sendJson = getGenericTemplateSendMsg(senderId, prods.getProductArray());
                            postData(sendJson);
                            return prods.getProductArray().length;
                        }
                    }
                }
            }
        } else {
            String sendJson = getGenericTemplateSendMsg(senderId, prods.getProductArray());
            postData(sendJson);
            return prods.getProductArray().length;
        }
        // Reached when nothing matched, including single-word text with no hits; no message has
        // been posted.
        return 0;
    }

    /**
     * Searching using a word/phrase retrieved from a message.
     * 
     * @param senderId
     * @param searchString
     * @return Returns the number of item found in the search
     * @throws Exception
     */
    protected int manageAISearch(String senderId, String searchString) throws Exception {

        log.debug("Called manageAISearch()");

        // Runs the same suggested-then-product search as typed text and returns its count.
        return startSearchProcess(senderId, searchString);

    }

}
