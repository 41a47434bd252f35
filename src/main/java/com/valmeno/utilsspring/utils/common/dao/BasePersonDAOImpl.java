/*
 * Looks up people from the current session context. getPerson and getPersonCompany both start from
 * the context's user, and the second loads the company by id through the injected generic DAO.
 * getPersonsByDepartment expands a department's "Member" relationships to Person objects and
 * converts each result map with Person.fromMap.
 */
package com.valmeno.utilsspring.utils.common.dao;

import com.valmeno.utilsspring.annotations.MatrixTransactional;
import com.valmeno.utilsspring.utils.common.core.Company;
import com.valmeno.utilsspring.utils.common.core.DBObject;
import com.valmeno.utilsspring.utils.common.core.Department;
import com.valmeno.utilsspring.utils.common.core.Person;
import com.valmeno.utilsspring.utils.services.ObjectDAO;
import com.valmeno.utilsspring.utils.services.RestServiceUtils;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.PersonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
@MatrixTransactional
public class BasePersonDAOImpl extends DBObjectDAO<Person> {


    /**
     * Generic DAO used here only by getPersonCompany; its result is cast to Company, so if the id
     * resolves to another DBObject type the call throws ClassCastException.
     */
    @Autowired
    @ObjectDAO("DBObject")
    DBObjectDAO<DBObject> dbObjectDAO;

    @Override
    public Person getPerson() throws FrameworkException {

        DomainObject user = PersonUtil.getPersonObject(getContext());
        return getDbObject(user, Person.makeSelectsList());
    }

    public Company getPersonCompany() throws FrameworkException {
        String companyId = PersonUtil.getUserCompanyId(getContext());
        return (Company) dbObjectDAO.get(companyId);
    }


    public List<Person> getPersonsByDepartment(@NotNull Department department) throws FrameworkException {
        String relPattern = "Member";
        String typePattern = "Person";
        // getFromObjects takes the selects as a single comma-separated string rather than a list.
        String selects = String.join(",", Person.makeSelectsList());
        // Reuses the DomainObject the department already holds when one is present, and only
        // otherwise builds one through getDomainObject.
        DomainObject departmentDO = department.getObject().isPresent() ? department.getObject().get() : getDomainObject(department);

        List<Map> members = RestServiceUtils.getFromObjects(getContext(), relPattern, typePattern, selects,
                "", (short) 1, "", "", 0, departmentDO);

        List<Person> list = new ArrayList();
        for (Map map : members) {
            Person object = Person.fromMap(map);
            list.add(object);
        }
        // Results keep the order getFromObjects returned them in; no members gives an empty list.
        return list;
    }


}
