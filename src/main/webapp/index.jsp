<h2>Log on</h2>
<p>${empty param.e ? '' : 'Wrong logon ID or password.'}</p>
<form action="logon.do" method="post">
Logon ID <input name="logonID"> Password <input type="password" name="password"> <input type="submit" value="Log on">
</form>
