/*
 * Describes the user's currency choice as two lists of ItemBean: targetObj for the target currency
 * and list for the others. Each entry carries a currency code, names, a flag, a selected mark and
 * an expression string.
 */
package io.dcloud;

import java.util.List;

/**
 * A user's chosen currencies: targetObj holds the target currency, list the others.
 */
public class TargetBean {
    private List<ItemBean> targetObj;
    private List<ItemBean> list;

    public List<ItemBean> getTargetObj() {
        return targetObj;
    }

    public List<ItemBean> getList() {
        return list;
    }

    public static class ItemBean {
        private String currency;
        private String name;
        private String country;
        private String country_en;
        private String flag;
        private boolean selected;
        private String expression;

        /**
         * The constructor lets code build an entry directly; country, country_en and selected have
         * no getters here, so only currency, name, flag and expression can be read outside the
         * class.
         */
        public ItemBean(String currency, String name, String country, String country_en,
                        String flag, boolean selected, String expression) {
            this.currency = currency;
            this.name = name;
            this.country = country;
            this.country_en = country_en;
            this.flag = flag;
            this.selected = selected;
            this.expression = expression;
        }

        public String getCurrency() {
            return currency;
        }

        public String getName() {
            return name;
        }

        public String getFlag() {
            return flag;
        }

        public String getExpression() {
            return expression;
        }
    }
}
