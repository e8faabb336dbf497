/*
 * Implements user persistence by passing each call to the injected DAO together with the User
 * class. getUserByPage first turns the request map into a where clause of substring filters
 * through wrap.
 */
package com.garvalio.demo.user.service.impl;

import com.garvalio.demo.user.domain.User;
import com.garvalio.demo.user.service.UserService;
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
public class UserServiceImpl implements UserService {

    public static final Logger log = LoggerFactory.getLogger(UserServiceImpl.class);

    @Autowired
    DAO<?> dao;

    public void setDao(DAO<?> dao) {
        this.dao = dao;
    }

    @Override
    public QueryResult<User> getUserByPage(Map<String, String> param) {
        return dao.getPage(User.class, wrap(param));
    }

    /**
     * Removes the sort and paging keys from the caller's own map so they never become filters.
     * sortField and sortOrder are dropped without adding any ordering. A null map gives an empty
     * clause.
     */
    private IWhereClause wrap(Map<String, String> param) {
        IWhereClause where = new WhereClauseImpl();
        if (param != null) {
            param.remove("sortField");
            param.remove("sortOrder");
            param.remove("pageIndex");
            param.remove("pageSize");
            for (String property : param.keySet()) {
                String value = param.get(property);
                // Each non-empty value becomes a like condition on its property; for example,
                // name=li gives the pattern %li%.
                if (StringUtils.isNotEmpty(value)) {
                    where.andLike(property, "%" + param.get(property) + "%");
                }
            }
        }
        return where;
    }

    @Override
    public User getUserById(String id) {
        return dao.findById(id, User.class);
    }

    @Override
    public void saveUser(User user) {
        dao.save(user);
    }

    @Override
    public void updateUser(User user) {
        dao.update(user);
    }

    @Override
    public void deleteUser(String[] ids) {
        dao.delete(ids, User.class);
    }
}
