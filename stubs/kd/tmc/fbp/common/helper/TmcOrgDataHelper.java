// Stand-in for the host platform's treasury base: the orgs granted to a user, read from the
// in-memory database's "usergrant" records (user, org); the app, form and permission item are
// not told apart here.
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcOrgDataHelper {

    public static List<Long> getAuthorizedBankOrgId(Long userId, String appId, String entity, String permItem) {
        QFilter byUser = new QFilter("user", QCP.equals, userId);
        return QueryServiceHelper.query("usergrant", "org", byUser.toArray()).stream().map(grant -> grant.getLong("org")).collect(Collectors.toList());
    }
}
