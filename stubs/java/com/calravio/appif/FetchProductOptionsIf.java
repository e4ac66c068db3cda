/*
 * Stand-in for the e-commerce engine, which is not served by any registry: only what the
 * Messenger servlet calls.
 */
package com.calravio.appif;

/**
 * What to fetch with each product
 */
public interface FetchProductOptionsIf {
}
