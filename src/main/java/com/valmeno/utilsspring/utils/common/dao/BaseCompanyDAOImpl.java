/*
 * Loads the departments attached to a company: the one-argument getDepartments supplies the
 * default selector, and the two-argument form asks the related-objects builder for Department
 * objects over the "Company Department" relationship, starting at the company's id, then turns
 * each returned map into a Department.
 */
package com.valmeno.utilsspring.utils.common.dao;

import com.valmeno.utilsspring.annotations.MatrixTransactional;
import com.valmeno.utilsspring.utils.common.GetRelatedObjectsBuilder;
import com.valmeno.utilsspring.utils.common.core.Company;
import com.valmeno.utilsspring.utils.common.core.Department;
import com.valmeno.utilsspring.utils.common.core.Selector;
import com.valmeno.utilsspring.utils.common.core.StandardSelectors;
import com.valmeno.utilsspring.utils.services.ObjectDAO;

import java.util.Collection;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
@ObjectDAO("Company")
@MatrixTransactional
public class BaseCompanyDAOImpl extends DBObjectDAO<Company> {

    public Collection<Department> getDepartments(Company company) throws Exception {
        return getDepartments(company, StandardSelectors.DEFAULT);
    }

    public Collection<Department> getDepartments(Company company, Selector selector) throws Exception {
        GetRelatedObjectsBuilder builder = new GetRelatedObjectsBuilder(getContext(), company.getNotEmptyId());

        // The selector's fields become the object selects read back into each map, so
        // Department.fromMap sees only what was selected; no related departments gives an empty
        // list.
        return builder.addObjectSelects(selector.toStringList())
                .setTypePattern("Department")
                .setRelPattern("Company Department")
                .setFrom(true)
                .setTo(false)
                .setRecurseToLevel(0)
                .build()
                .stream()
                .map(Department::fromMap)
                .collect(Collectors.toList());

    }


}
