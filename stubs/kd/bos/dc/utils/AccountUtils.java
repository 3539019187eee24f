/*
 * Stand-in for the platform's AccountUtils: the environment's accounts from the system property dc.accounts,
 * written accountId:tenantId,accountId:tenantId.
 */
package kd.bos.dc.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dc.api.model.Account;
import kd.bos.util.StringUtils;

public class AccountUtils {

    public static final String ACCOUNTS_KEY = "dc.accounts";

    public static List<Account> getAllAccountsOfCurrentEnv() {
        List<Account> accounts = new ArrayList<>();
        String setting = System.getProperty(ACCOUNTS_KEY);
        if (StringUtils.isEmpty(setting)) {
            return accounts;
        }
        for (String item : setting.split(",")) {
            String[] ids = item.trim().split(":");
            accounts.add(new Account(ids[0], ids[1]));
        }
        return accounts;
    }
}
