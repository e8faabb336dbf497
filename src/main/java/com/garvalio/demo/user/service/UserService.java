/*
 * Declares the user operations: a page query from a parameter map, lookup by id, save, update, and
 * deleting several ids at once.
 */
package com.garvalio.demo.user.service;

import com.garvalio.demo.user.domain.User;
import com.garvalio.framework.persistent.QueryResult;

import java.util.Map;

public interface UserService {

    public QueryResult<User> getUserByPage(Map<String, String> map);

    public User getUserById(String id);

    public void saveUser(User user);

    public void updateUser(User user);

    public void deleteUser(String[] ids);
}
