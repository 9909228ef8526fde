package io.dcloud;

import java.util.Map;

/**
 * Exchange ratios from one currency: list maps a currency code to its rate.
 */
public class ExChangeBean {
    private Map<String, ItemRateBean> list;

    public Map<String, ItemRateBean> getList() {
        return list;
    }

    public static class ItemRateBean {
        private String rate;

        public String getRate() {
            return rate;
        }
    }
}
