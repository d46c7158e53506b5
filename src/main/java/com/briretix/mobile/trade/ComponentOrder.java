package com.briretix.mobile.trade;

import java.io.Serializable;

/**
 * One component order of a spread preview, read by Gson from the preview reply. Nothing reads its
 * content.
 */
public class ComponentOrder implements Serializable {
}
