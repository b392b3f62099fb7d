/*
 * Saves the likelihood scale as a whole. The single submitted bill carries one entry row per band,
 * and the rsa_occurpossibility base data is synchronised to match those rows. Audited, enabled
 * records whose id is absent from the rows count as removed and are deleted, but the whole save
 * aborts if any of them is referenced elsewhere. Rows with e_id 0 become new records, and rows
 * with an e_id update the record of that id. Two validators are registered for the operation in
 * onAddValidators.
 */
package kd.data.rsa.opplugin;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.rsa.validate.base.RangeIsContinuousValidator;
import kd.data.rsa.validate.base.RangeStartZeroValidator;

public class OccurPossibilitySaveOp extends AbstractOperationServicePlugIn {
    private final static Log logger = LogFactory.getLog(OccurPossibilitySaveOp.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new RangeStartZeroValidator());
        e.addValidator(new RangeIsContinuousValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Exactly one bill is expected; zero or several bills are logged and ignored without any
        // change.
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities == null || dataEntities.length != 1){
            logger.error("[DATA-RSA] OccurPossibilitySaveOp dataEntities is empty");
            return;
        }
        DynamicObject dataDy = dataEntities[0];
        DynamicObjectCollection dyCol = dataDy.getDynamicObjectCollection("entryentity");
        // e_id links a row to an existing record, while 0 marks a row added in the grid that has
        // no record yet.
        Set<Long> idSet = dyCol.stream().filter(dy -> dy.getLong("e_id") != 0).map(dy -> dy.getLong("e_id")).collect(Collectors.toSet());
        QFilter notIdFilter = new QFilter("id", QCP.not_in, idSet);
        QFilter statusFilter = new QFilter("status", QCP.equals,"C");
        QFilter enableFilter = new QFilter("enable", QCP.equals,"1");
        // Example: rows with e_id 101, 102 and 0, and stored records 101, 102 and 103. Only 103 is
        // found here, and it becomes a deletion candidate.
        Map<Object, DynamicObject> resultMap = BusinessDataServiceHelper.loadFromCache("rsa_occurpossibility", new QFilter[]{notIdFilter,statusFilter,enableFilter});
        logger.info("[DATA-RSA] OccurPossibilitySaveOp query success");
        Set<Object> pkIdSet = resultMap.keySet();
        if (!pkIdSet.isEmpty()){
            BaseDataCheckRefrence baseDataCheckRefrence = new BaseDataCheckRefrence();
            BasedataEntityType mainEntityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType("rsa_occurpossibility");
            // References are checked for all candidates at once. Only the first result returned is
            // reported, and the throw stops the operation before any delete, insert or update
            // below runs.
            Map<Object, BaseDataCheckRefrenceResult> refMap = baseDataCheckRefrence.checkRef(mainEntityType, pkIdSet.toArray());
            Iterator<BaseDataCheckRefrenceResult> iterator = refMap.values().iterator();
            if (iterator.hasNext()) {
                BaseDataCheckRefrenceResult refResult=iterator.next();

                BaseDataRefenceKey baseDataRefenceKey = refResult.getRefenceKey();
                Object basePKValue = baseDataRefenceKey.getBasePKValue();
                String refEntityKey = baseDataRefenceKey.getRefEntityKey();
                // 查询实体表
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(refEntityKey);
                // 获取显示名称
                String displayName = dataEntityType.getDisplayName().getLocaleValue();
                logger.error(String.format("[DATA-RSA] OccurPossibilitySaveOp dataEntities is ref! result:%s",SerializationUtils.toJsonString(refResult)));
                throw new KDBizException(String.format(ResManager.loadKDString("主键%1$s已被%2$s（%3$s）引用，不允许删除","OccurPossibilitySaveOp_1","data-rsa-opplugin"),basePKValue,refEntityKey,displayName));
            }
        }
        logger.info("[DATA-RSA] OccurPossibilitySaveOp check success");

        // pkIdSet is the key set of resultMap, so exactly the candidates that passed the reference
        // check are deleted.
        QFilter delIdFilter = new QFilter("id", QCP.in, pkIdSet);
        DeleteServiceHelper.delete("rsa_occurpossibility", new QFilter[]{delIdFilter});
        logger.info("[DATA-RSA] OccurPossibilitySaveOp delete success");


        // Each new row becomes a new audited, enabled record whose number, name and score bounds
        // come from the row.
        List<DynamicObject> insertList = dyCol.stream().filter(dy -> dy.getLong("e_id") == 0).collect(Collectors.toList());
        DynamicObject[] insertDys = new DynamicObject[insertList.size()];
        for (int i = 0; i < insertList.size(); i++) {
            DynamicObject dy = insertList.get(i);
            DynamicObject insertDy = BusinessDataServiceHelper.newDynamicObject("rsa_occurpossibility");
            insertDy.set("number",dy.get("e_number"));
            insertDy.set("name",dy.get("e_name"));
            insertDy.set("scorefrom",dy.get("e_scorefrom"));
            insertDy.set("scoreto",dy.get("e_scoreto"));
            insertDy.set("status","C");
            insertDy.set("enable","1");
            insertDy.set("createtime",new Date());
            insertDys[i] = insertDy;
        }
        SaveServiceHelper.save(insertDys);
        logger.info("[DATA-RSA] OccurPossibilitySaveOp insert success");

        // Collectors.toMap throws IllegalStateException when two rows carry the same e_id, so each
        // existing record may appear in only one row.
        Map<Long, DynamicObject> updateMap = dyCol.stream().filter(dy -> dy.getLong("e_id") != 0).collect(Collectors.toMap(dy->dy.getLong("e_id"),dy->dy));
        // Loads the kept records by the ids from the rows, so every loaded id is a key of
        // updateMap. Only number, name, score bounds and modify time change; status, enable and
        // createtime keep their stored values.
        DynamicObject[] updateDys = BusinessDataServiceHelper.load(idSet.toArray(), EntityMetadataCache.getDataEntityType("rsa_occurpossibility"));
        for (DynamicObject updateDy : updateDys) {
            DynamicObject dy = updateMap.get(updateDy.getLong("id"));
            updateDy.set("number",dy.get("e_number"));
            updateDy.set("name",dy.get("e_name"));
            updateDy.set("scorefrom",dy.get("e_scorefrom"));
            updateDy.set("scoreto",dy.get("e_scoreto"));
            updateDy.set("modifytime",new Date());
        }
        SaveServiceHelper.save(updateDys);
        logger.info("[DATA-RSA] OccurPossibilitySaveOp update success");
    }
}
