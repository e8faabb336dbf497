/*
 * Declares the business-trip operations: a page query built from a map of request parameters,
 * lookup by id, save, update, and deleting several ids in one call.
 */
package com.garvalio.demo.businesstrip.service;

import com.garvalio.demo.businesstrip.domain.BusinessTrip;
import com.garvalio.framework.persistent.QueryResult;

import java.util.Map;

public interface BusinessTripService {

    public QueryResult<BusinessTrip> getBusinessTripByPage(Map<String, String> map);

    public BusinessTrip getBusinessTripById(String id);

    public void saveBusinessTrip(BusinessTrip businessTrip);

    public void updateBusinessTrip(BusinessTrip businessTrip);

    public void deleteBusinessTrip(String[] ids);
}
