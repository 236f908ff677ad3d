/*
 * Holds the single BabyMonitorRecordDao of one database connection. The constructor copies that
 * DAO's config from the shared map, gives the copy an identity scope of the requested type and
 * registers the DAO with the session, and clear() empties that scope.
 */
package com.obradex.pie.model.dao;

import com.obradex.pie.model.app.bean.BabyMonitorRecord;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final DaoConfig babyMonitorRecordDaoConfig;

    private final BabyMonitorRecordDao babyMonitorRecordDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloned so that each session keeps its own identity scope instead of sharing the config
        // held in the map.
        babyMonitorRecordDaoConfig = daoConfigMap.get(BabyMonitorRecordDao.class).clone();
        babyMonitorRecordDaoConfig.initIdentityScope(type);

        babyMonitorRecordDao = new BabyMonitorRecordDao(babyMonitorRecordDaoConfig, this);

        registerDao(BabyMonitorRecord.class, babyMonitorRecordDao);
    }
    
    public void clear() {
        babyMonitorRecordDaoConfig.clearIdentityScope();
    }

    public BabyMonitorRecordDao getBabyMonitorRecordDao() {
        return babyMonitorRecordDao;
    }

}
