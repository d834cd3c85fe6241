/*
 * Stand-in for the platform's system parameter service (kd.bos.servicehelper.parameter). An application's parameters
 * of an org are the JSON object "params" of its bos_appparameter row (appid, org); none when there is no row.
 */
package kd.bos.servicehelper.parameter;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class SystemParamServiceHelper {
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        DynamicObject row = ORM.create().queryOne("bos_appparameter",
                new QFilter[]{new QFilter("appid", "=", param.getAppId()).and(new QFilter("org", "=", param.getOrgId()))});
        return row == null ? new HashMap<>() : JSON.parseObject(row.getString("params"));
    }
}
