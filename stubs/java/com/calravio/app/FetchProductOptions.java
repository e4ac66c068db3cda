/*
 * Stand-in for the e-commerce engine, which is not served by any registry: only what the
 * Messenger servlet calls.
 */
package com.calravio.app;

import com.calravio.appif.FetchProductOptionsIf;

/**
 * What to fetch with each product: the stand-in always fetches everything
 */
public class FetchProductOptions implements FetchProductOptionsIf {
}
