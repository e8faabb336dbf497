/*
 * Provides CRUD endpoints for business trip records under /businessTrip. Each handler delegates
 * directly to the BusinessTripService bean fetched from AppContainer when the controller is
 * created; the paging query takes all request parameters as a string map.
 */
package com.garvalio.demo.businesstrip.controller;

import com.garvalio.demo.businesstrip.domain.BusinessTrip;
import com.garvalio.demo.businesstrip.service.BusinessTripService;
import com.garvalio.framework.container.AppContainer;
import com.garvalio.framework.persistent.QueryResult;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/businessTrip")
public class BusinessTripController{

	public static final Logger log = LoggerFactory.getLogger(BusinessTripController.class);

	/**
	 * Resolved at field initialisation, so the service bean must be registered before Spring
	 * creates this controller.
	 */
	private BusinessTripService businessTripService = AppContainer.getBean(BusinessTripService.class);
	
	@RequestMapping(value="/page",method = RequestMethod.GET)
    public QueryResult<BusinessTrip> getBusinessTripByPage(@RequestParam Map<String, String> param) {
		return businessTripService.getBusinessTripByPage(param);
	}
	
	@RequestMapping(value="/{id}",method = RequestMethod.GET)
    public BusinessTrip getBusinessTripById(@PathVariable String id) {
		return businessTripService.getBusinessTripById(id);
	}
	
	@RequestMapping(method = RequestMethod.POST)
    public BusinessTrip saveBusinessTrip(@RequestBody BusinessTrip businessTrip) {
		businessTripService.saveBusinessTrip(businessTrip);
		// Returns the same object that was passed in, so any changes the service made to it during
		// save appear in the response.
		return businessTrip;
	}
	
	@RequestMapping(method = RequestMethod.PUT)
    public void updateBusinessTrip(@RequestBody BusinessTrip businessTrip) {
		businessTripService.updateBusinessTrip(businessTrip);
	}
	
	@RequestMapping(value = "/{id}", method = RequestMethod.DELETE)
    public void deleteBusinessTrip(@PathVariable String id) {
		// The single path id is wrapped in a one-element array because the service's delete takes
		// an array of ids.
		businessTripService.deleteBusinessTrip(new String[] { id });
	}
}
