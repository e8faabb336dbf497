/*
 * Implements business-trip persistence by passing each call to the injected DAO together with the
 * BusinessTrip class. Only the page query does work of its own: wrap turns the request map into a
 * where clause with an optional ordering and substring filters, and getPage runs that clause.
 */
package com.garvalio.demo.businesstrip.service.impl;

import com.garvalio.demo.businesstrip.domain.BusinessTrip;
import com.garvalio.demo.businesstrip.service.BusinessTripService;
import com.garvalio.framework.persistent.DAO;
import com.garvalio.framework.persistent.QueryResult;
import com.garvalio.framework.persistent.query.IWhereClause;
import com.garvalio.framework.persistent.query.impl.WhereClauseImpl;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BusinessTripServiceImpl implements BusinessTripService{
    public static final Logger log = LoggerFactory.getLogger(BusinessTripServiceImpl.class);

    @Autowired
    DAO<?> dao;

    public void setDao(DAO<?> dao) {
        this.dao = dao;
    }

    @Override
    public QueryResult<BusinessTrip> getBusinessTripByPage(Map<String, String> param) {
        return dao.getPage(BusinessTrip.class, wrap(param));
    }

    /**
     * Removes the order and paging keys from the caller's own map, so that map is changed after
     * the call. A null map gives a clause with no conditions and no ordering.
     */
    private IWhereClause wrap(Map<String, String> param) {
        IWhereClause where = new WhereClauseImpl();
        if (param != null) {
            //拼接排序
            String orderField = param.get("orderField");
            if (StringUtils.isNotEmpty(orderField)) {
                // Splits on a single space, so "startDate desc" orders by startDate descending.
                String[] orderFieldArray = orderField.split(" ");
                // A field without a direction sorts ascending.
                where.addOrder(orderFieldArray[0], orderFieldArray.length > 1 ? orderFieldArray[1] : "asc");
            }
            // These control keys are dropped before the filter loop so they do not become property
            // filters.
            param.remove("orderField");//去掉
            param.remove("pageIndex");
            param.remove("pageSize");

            for (String property : param.keySet()) {
                String value = param.get(property);
                // Null or empty values are skipped, and each remaining entry becomes a like match
                // anywhere in the text; for example, destination=bei gives the pattern %bei%.
                if (StringUtils.isNotEmpty(value)) {
                    where.andLike(property, "%" + param.get(property) + "%");
                }
            }
        }
        return where;
    }

    @Override
    public BusinessTrip getBusinessTripById(String id) {
        return dao.findById(id, BusinessTrip.class);
    }

    @Override
    public void saveBusinessTrip(BusinessTrip businessTrip) {
        dao.save(businessTrip);
    }

    @Override
    public void updateBusinessTrip(BusinessTrip businessTrip) {
        dao.update(businessTrip);
    }

    @Override
    public void deleteBusinessTrip(String[] ids) {
        dao.delete(ids, BusinessTrip.class);
    }
}
