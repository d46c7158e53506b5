package com.briretix.mobile.trade;

import java.io.Serializable;

/**
 * The profit and loss of a spread preview, read by Gson from the preview reply. Nothing reads its
 * content.
 */
public class ProfitLoss implements Serializable {
}
