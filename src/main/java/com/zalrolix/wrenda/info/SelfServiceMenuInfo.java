/*
 * Describes the self-service menu of an order. A top-level option carries its title, target
 * screen, type and the names of the client values its request needs, and it may carry a sub page.
 * The sub page has a subtitle and a list of items. Those items have the same fields as a top-level
 * option but no sub page, so the menu goes only one level deep.
 */
package com.zalrolix.wrenda.info;

import java.io.Serializable;
import java.util.List;

/**
 * One self-service option of a purchased order (change address, edit book, cancel...), as the
 * server's menu lists it. An option may open a sub page with further options.
 */
public class SelfServiceMenuInfo implements Serializable {
    private String id;
    private String option_title;
    private String target_screen;
    private SubPageBean sub_page;
    private String option_type;
    /** The names of the client values the option's request carries. */
    private List<String> client_param;

    /**
     * Stores every argument as given, including the list itself, so later changes to that list
     * show through getClient_param.
     */
    public SelfServiceMenuInfo(String id, String option_title, String target_screen, SubPageBean sub_page,
                               String option_type, List<String> client_param) {
        this.id = id;
        this.option_title = option_title;
        this.target_screen = target_screen;
        this.sub_page = sub_page;
        this.option_type = option_type;
        this.client_param = client_param;
    }

    public String getId() {
        return id;
    }

    public String getOption_title() {
        return option_title;
    }

    public String getTarget_screen() {
        return target_screen;
    }

    public SubPageBean getSub_page() {
        return sub_page;
    }

    public String getOption_type() {
        return option_type;
    }

    public List<String> getClient_param() {
        return client_param;
    }

    /**
     * The page an option opens: a subtitle above a list of further options.
     */
    public static class SubPageBean implements Serializable {
        private String sub_title;
        private List<ListItemBean> list;

        public String getSub_title() {
            return sub_title;
        }

        public List<ListItemBean> getList() {
            return list;
        }

        /**
         * An option on a sub page; it has no sub_page field, so it cannot open another page.
         */
        public static class ListItemBean implements Serializable {
            private String id;
            private String option_title;
            private String target_screen;
            private String option_type;
            private List<String> client_param;

            public String getId() {
                return id;
            }

            public String getOption_title() {
                return option_title;
            }

            public String getTarget_screen() {
                return target_screen;
            }

            public String getOption_type() {
                return option_type;
            }

            public List<String> getClient_param() {
                return client_param;
            }
        }
    }
}
