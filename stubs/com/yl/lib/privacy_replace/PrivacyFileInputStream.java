// Stand-in for the privacy-sentry library's PrivacyFileInputStream (com.yl.lib), which no registry
// here serves: a FileInputStream opened by path.
package com.yl.lib.privacy_replace;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class PrivacyFileInputStream extends FileInputStream {

    public PrivacyFileInputStream(String name) throws FileNotFoundException {
        super(name);
    }
}
