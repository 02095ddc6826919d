package com.branelin.sdk.customer;

import androidx.core.content.FileProvider;

/**
 * The FileProvider of the authority "<package>.CustomerProvider", a class of its own so that its
 * manifest entry does not clash with the SDK's other FileProvider.
 */
public class CustomerProvider extends FileProvider {
}
