<p><%= String.valueOf(request.getParameter("m")).replace("<", "&lt;") %> ${journal_id} ${count} ${dataOverLimited.overAllowedDataCount}
${dataOverLimited.overDataCount} ${dataOverLimited.overUserCount}</p>
<% for (String list : new String[] {"errorList", "userList", "failure"}) if (request.getAttribute(list) != null) for (Object o : (java.util.List) request.getAttribute(list)) { %><%= o %><br><% } %>
<p><a href="menu.jsp">Menu</a> <a href=".">Log on</a></p>
