<h2>Confirm</h2><table border="1">
<% for (String f : "pmid title author journal year volume issue firstPage lastPage date article comment user".split(" ")) { %>
<tr><td><%= f %></td><td><%= org.apache.commons.beanutils.BeanUtils.getProperty(request.getAttribute("result"), f) %></td></tr><% } %>
</table><form action="pubmedRegistration.do" method="post"><input type="hidden" name="code" value="execute">
<input type="hidden" name="handler" value="${pubmedRegistrationForm.handler}"><input type="submit" name="action" value="登録">
</form>
