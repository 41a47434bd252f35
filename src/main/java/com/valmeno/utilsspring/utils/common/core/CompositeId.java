package com.valmeno.utilsspring.utils.common.core;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;
import org.springframework.web.context.annotation.RequestScope;

@Component
@RequestScope
public class CompositeId {

    private String delimiter = String.format("_%s_", "\\u0007");

    private String compositeId;

    public CompositeId(List<String> idParts) {
        this.compositeId = idParts.stream().collect(Collectors.joining(delimiter));
    }

    public CompositeId(String... idParts) {
        this.compositeId = Arrays.stream(idParts).collect(Collectors.joining(delimiter));
    }

    public void setCompositeId(String... idParts) {
        for (String arg : idParts) {
            if (arg == null) {
                compositeId = null;
                return;
            }
        }
        this.compositeId = Arrays.stream(idParts).collect(Collectors.joining(delimiter));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CompositeId that = (CompositeId) o;
        return Objects.equals(getCompositeId(), that.getCompositeId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getCompositeId());
    }

    public List<String> getIdParts() {
        // the delimiter is joined literally, so it must be split literally too
        String[] splitIdArray = this.compositeId.split(Pattern.quote(delimiter), -1);
        return Arrays.stream(splitIdArray).collect(Collectors.toList());
    }

    public String getIdPartByIndex(int index) {
        return getIdParts().get(index);
    }

    public static CompositeId clone(CompositeId clonedObj) {
        CompositeId newObj = new CompositeId();
        newObj.setCompositeId(clonedObj.getCompositeId());
        newObj.setDelimiter(clonedObj.getDelimiter());
        clonedObj.equals(newObj);
        return newObj;
    }

    public String getDelimiter() {
        return this.delimiter;
    }

    public String getCompositeId() {
        return this.compositeId;
    }

    public void setDelimiter(final String delimiter) {
        this.delimiter = delimiter;
    }

    public CompositeId() {
    }
}
